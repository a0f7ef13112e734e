/*
 * CoroutineContext that records a Throwable but otherwise acts exactly like the context it wraps,
 * since plus, fold, get and minusKey all forward to next. Lookups therefore never find the cause,
 * which is reachable only through the cause field. Results of plus and minusKey come from next, so
 * they drop this wrapper.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {
    public final Throwable cause;
    public final CoroutineContext next;

    public ExceptionContext(Throwable cause, CoroutineContext context) {
        this.cause = cause;
        this.next = context;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return this.next.plus(context);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return this.next.fold(initial, operation);
    }

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        return this.next.get(key);
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key key) {
        return this.next.minusKey(key);
    }
}
