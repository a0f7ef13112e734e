package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.flow.Flow;

public abstract interface ChannelFlowProducer extends Flow {
    /**
     * Implementations return a Flow built from the given context, capacity and overflow values.
     */
    public abstract Flow produce(CoroutineContext context, int capacity, int onBufferOverflow);
}
