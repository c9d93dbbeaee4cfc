package app.reflect.model;

/** The type that a Callable returns. */
public interface TypeRef {
}
