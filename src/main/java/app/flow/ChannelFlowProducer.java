package app.flow;

import F2.g_2;
import l2.k_2;

public abstract interface ChannelFlowProducer extends g_2 {
    /**
     * Implementations return a g_2 built from the given context, capacity and overflow values.
     */
    public abstract g_2 produce(k_2 context, int capacity, int onBufferOverflow);
}
