package app.flow;

import l2.i;
import l2.j_2;
import l2.k_2;
import t2.p;

/**
 * Keeps cause and forwards all four operations unchanged to next, so it acts like the wrapped
 * context.
 */
public final class ExceptionContext implements k_2 {
    public final Throwable cause;
    public final k_2 next;

    public ExceptionContext(Throwable cause, k_2 context) {
        this.cause = cause;
        this.next = context;
    }

    @Override
    public final k_2 c(k_2 context) {
        return this.next.c(context);
    }

    @Override
    public final Object g(Object initial, p operation) {
        return this.next.g(initial, operation);
    }

    @Override
    public final i k(j_2 key) {
        return this.next.k(key);
    }

    @Override
    public final k_2 q(j_2 key) {
        return this.next.q(key);
    }
}
