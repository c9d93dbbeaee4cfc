/*
 * Returns a property's value, its delegate and its getter, an accessor that is also Readable.
 */
package app.reflect.model;

import functions.Readable;

public interface ReadableProperty<V> extends PropertyModifiers<V>, Readable<V> {
    public Object getDelegate();
    public V get();
    public Getter<V> getGetter();
    public interface Getter<V> extends PropertyModifiers.Accessor<V>, Readable<V> {}
}
