/*
 * Describes an invocable element: modifier flags, calls with positional or keyed arguments,
 * parameters, return type and visibility.
 */
package app.reflect.model;

import java.util.List;
import java.util.Map;

public interface Callable<R> extends Annotated {
    boolean isAbstract();
    boolean isFinal();
    boolean isOpen();
    boolean isSuspend();
    R call(Object... args);
    R callBy(Map<Object, ? extends Object> args);
    List<Object> getParameters();
    List<Object> getTypeParameters();
    TypeRef getReturnType();
    Visibility getVisibility();
}
