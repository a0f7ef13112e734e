package app.flow;

import F2.h_2;
import i2.k_2;
import l2.f_2;

public final class NoOpFlowCollector implements h_2 {
    public static final NoOpFlowCollector INSTANCE = new NoOpFlowCollector();

    @Override
    public final Object emit(Object obj, f_2 continuation) {
        return k_2.a;
    }
}
