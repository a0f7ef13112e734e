package app.flow;

import l2.f_2;
import l2.k_2;
import n2.d_2;

/**
 * Resumes the delegate but reports its own context in place of the delegate's.
 */
public final class DelegatedContinuation implements f_2, d_2 {
    public final f_2 delegate;
    public final k_2 context;

    public DelegatedContinuation(f_2 completion, k_2 context) {
        this.delegate = completion;
        this.context = context;
    }

    @Override
    public final d_2 getCallerFrame() {
        f_2 c = this.delegate;
        return c instanceof d_2 ? (d_2) c : null;
    }

    @Override
    public final k_2 getContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
