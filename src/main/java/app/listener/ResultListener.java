package app.listener;

/**
 * Single-method callback that hands back a result as a string array.
 */
public interface ResultListener {
    void onResult(String[] stockData);
}
