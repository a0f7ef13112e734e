/*
 * Runtime exception that carries an integer callback index next to the wrapped throwable, which
 * getCause returns unchanged.
 */
package app.clicks;

public final class CallbackException extends RuntimeException {
    public final int callbackIndex;
    public final Throwable cause;

    public CallbackException(int i, Throwable th) {
        super(th);
        app.util.StringUtils.concat(i, "callbackName");
        this.callbackIndex = i;
        this.cause = th;
    }

    public final Throwable getCause() {
        return this.cause;
    }
}
