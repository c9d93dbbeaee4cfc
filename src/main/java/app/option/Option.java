package app.option;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

/**
 * Names an option by a non-empty key, holds a default value and wraps an updater that writes a
 * value into a MessageDigest. Equality and hashing use the key alone, so options with the same key
 * but different defaults count as the same map key. The key is encoded with Key.CHARSET the first
 * time it is needed.
 */
public final class Option<T> {
  private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
    @Override
    public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
      // Do nothing.
    }
  };
  private final T value;
  private final String key;
  private final Updater<T> updater;

  /**
   * Cached lazily. Concurrent first calls can each encode the key, but they store equal arrays.
   */
  private volatile byte[] keyBytes;

  public interface Updater<T> {
    void update(
        byte[] keyBytes,
        T value,
        MessageDigest messageDigest);
  }

  public static <T> Option<T> memory(String key) {
    // Memory options use the no-op updater, so their values never change a digest.
    return new Option<>(key, null, Option.<T>emptyUpdater());
  }

  public static <T> Option<T> memory(String key, T value) {
    return new Option<>(key, value, Option.<T>emptyUpdater());
  }

  public static <T> Option<T> of(String key, T value, Updater<T> updater) {
    return new Option<>(key, value, updater);
  }

  private Option(String key, T value, Updater<T> updater) {
    this.key = Preconditions.checkNotEmpty(key);
    this.value = value;
    this.updater = Preconditions.checkNotNull(updater);
  }

  public T getValue() {
    return value;
  }

  /**
   * The value argument goes to the updater, not the stored default.
   */
  public void update(T value, MessageDigest messageDigest) {
    updater.update(getKeyBytes(), value, messageDigest);
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Option) {
      Option<?> other = (Option<?>) o;
      return key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @SuppressWarnings("unchecked")
  private static <T> Updater<T> emptyUpdater() {
    return (Updater<T>) EMPTY_UPDATER;
  }

  private byte[] getKeyBytes() {
    if (keyBytes == null) {
      keyBytes = key.getBytes(Key.CHARSET);
    }
    return keyBytes;
  }
}
