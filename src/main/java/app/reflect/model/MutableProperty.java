/*
 * Adds a setter to a readable property; the setter is a Property that is also Assignable from V to
 * Unit.
 */
package app.reflect.model;

import core.Unit;

import functions.Assignable;

public interface MutableProperty<V> extends ReadableProperty<V>, PropertyModifiers<V>  {
    Setter<V> getSetter();
    public interface Setter<V> extends Property<V>, Assignable<V, Unit> {}
}
