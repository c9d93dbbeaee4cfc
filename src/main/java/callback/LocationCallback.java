package callback;

/**
 * The result of a location lookup that runs off the main thread: a value, or the failure.
 */
public interface LocationCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception e);
}
