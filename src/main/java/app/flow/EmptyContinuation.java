package app.flow;

import l2.f_2;
import l2.k_2;
import l2.l_2;

/**
 * Shared continuation that uses l_2.a as its context.
 */
public final class EmptyContinuation implements f_2 {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();

    @Override
    public final k_2 getContext() {
        return l_2.a;
    }

    /**
     * Results, including failures, are dropped.
     */
    @Override
    public final void resumeWith(Object obj) {
    }
}
