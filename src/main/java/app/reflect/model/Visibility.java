/*
 * Four visibility levels, as reported by Callable.getVisibility.
 */
package app.reflect.model;

public enum Visibility {
    PUBLIC, PROTECTED, INTERNAL, PRIVATE
}
