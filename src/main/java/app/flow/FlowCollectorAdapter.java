/*
 * FlowCollector that forwards each emitted value into a SendChannel, connecting a flow's emitter
 * to a channel consumer. emit passes the caller's continuation to sink.send, so when the channel
 * has no room the emitter suspends until the send can finish.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class FlowCollectorAdapter implements FlowCollector {
    public final SendChannel sink;

    public FlowCollectorAdapter(SendChannel sink) {
        this.sink = sink;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        Object result = this.sink.send(obj, continuation);
        // COROUTINE_SUSPENDED must be passed through so the caller suspends. Any other result
        // becomes Unit.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }
}
