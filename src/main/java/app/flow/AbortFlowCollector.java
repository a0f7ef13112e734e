/*
 * Subclass of t_2 that passes its completion and context to the t_2 constructor, and overrides u
 * to return whatever the inherited p returns for the same throwable.
 */
package app.flow;

import H2.t_2;
import l2.f_2;
import l2.k_2;

public final class AbortFlowCollector extends t_2 {
    @Override
    public final boolean u(Throwable throwable) {
        return this.p(throwable);
    }

    public AbortFlowCollector(f_2 completion, k_2 context) {
        super(completion, context);
    }
}
