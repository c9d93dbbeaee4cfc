package app.option;

import java.io.IOException;

/**
 * IOException that carries an HTTP status code, which is also appended to the message, e.g. "Http
 * request failed, status code: 404".
 */
public final class HttpException extends IOException {
  private final int statusCode;

  public HttpException(int statusCode) {
    this("Http request failed", statusCode);
  }

  public HttpException(String message, int statusCode) {
    this(message, statusCode, null);
  }

  public HttpException(String message, int statusCode, Throwable cause) {
    super(message + ", status code: " + statusCode, cause);
    this.statusCode = statusCode;
  }
}
