/*
 * Adds const and lateinit flags to a Callable and declares a raw Accessor type.
 */
package app.reflect.model;

public interface PropertyModifiers<V> extends Callable<V> {
    boolean isConst();
    boolean isLateinit();
    interface Accessor<V> extends Callable, core.Marker {}
}
