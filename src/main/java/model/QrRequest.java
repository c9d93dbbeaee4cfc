package model;

/**
 * A web sign-in request: the signed-in user's bearer token and the code that the web page shows.
 */
public class QrRequest {
    private final String token;
    private final String code;

    public QrRequest(String token, String code) {
        this.token = token;
        this.code = code;
    }
}
