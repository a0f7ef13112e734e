package app.chart;

/**
 * An HTTP answer with a status other than 2xx. The message is the response body, which may
 * hold the server's JSON error.
 */
public class HttpStatusException extends RuntimeException {
    public final int statusCode;

    public HttpStatusException(int statusCode, String body) {
        super(body);
        this.statusCode = statusCode;
    }
}
