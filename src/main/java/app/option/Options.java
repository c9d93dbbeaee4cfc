package app.option;

import java.security.MessageDigest;

/**
 * Maps options to values and acts as a Key. get returns a stored value, or the option's default
 * when none is stored. updateDiskCacheKey passes every stored entry, in map order, to its option's
 * updater. put returns this, so calls can be chained.
 */
public final class Options implements Key {
  private final androidx.collection.ArrayMap<Option<?>, Object> values = new com.bumptech.glide.util.CachedHashCodeArrayMap<>();

  @SuppressWarnings("unchecked")
  private static <T> void updateOption(
      Option<T> option,
      Object value,
      MessageDigest messageDigest) {
    // The cast holds because put only stores a value typed to its option.
    option.update((T) value, messageDigest);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    for (int i = 0; i < values.size(); i++) {
      updateOption(values.keyAt(i), values.valueAt(i), messageDigest);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Option<T> option) {
    // containsKey is checked first, so an explicitly stored null is returned instead of the
    // default.
    return values.containsKey(option) ? (T) values.get(option) : option.getValue();
  }

  public void putAll(Options options) {
    values.putAll((java.util.Map<Option<?>, Object>) options.values);
  }

  public <T> Options put(Option<T> option, T value) {
    values.put(option, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
