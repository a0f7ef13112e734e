package app.flow;

import E2.r_2;
import E2.s_2;
import F2.h_2;
import i2.k_2;
import l2.f_2;
import m2.a_2;

public final class FlowCollectorAdapter implements h_2 {
    public final s_2 sink;

    public FlowCollectorAdapter(s_2 sink) {
        this.sink = sink;
    }

    @Override
    public final Object emit(Object obj, f_2 continuation) {
        Object result = ((r_2) this.sink).d.f(obj, continuation);
        // COROUTINE_SUSPENDED must be passed through so the caller suspends. Any other result
        // becomes k_2.a.
        return result == a_2.COROUTINE_SUSPENDED ? result : k_2.a;
    }
}
