/*
 * Continuation that forwards every result to a wrapped delegate while reporting its own
 * CoroutineContext, so code suspended on it runs under the supplied context and its results still
 * reach the delegate. getCallerFrame exposes the delegate when it is itself a stack frame, so
 * stack-frame walks can step past this wrapper.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public final class DelegatedContinuation implements Continuation, CoroutineStackFrame {
    public final Continuation delegate;
    public final CoroutineContext context;

    public DelegatedContinuation(Continuation completion, CoroutineContext context) {
        this.delegate = completion;
        this.context = context;
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        Continuation c = this.delegate;
        return c instanceof CoroutineStackFrame ? (CoroutineStackFrame) c : null;
    }

    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }

    /** No frame of its own to show in a stack trace. */
    @Override
    public final StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
