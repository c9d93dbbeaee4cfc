/*
 * Joins a raw Callable with core.Marker and declares no members of its own.
 */
package app.reflect.model;

public interface Property<V> extends Callable, core.Marker {
}
