package app.async

import androidx.concurrent.futures.l_2
import app.billing.tasks.SystemIdDao
import app.callbacks.Invoker
import app.channels.Empty
import app.channels.StateHolder
import app.compat.ActionRunnable2
import app.functions.OnCompletion
import app.handlers.CancelHandler
import app.jobs.CompletedExceptionally
import app.jobs.Deferred
import app.jobs.Incomplete
import app.jobs.JobKt
import app.service.Stoppable
import app.work.StopException
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda

/**
 * This is a one-argument completion lambda whose argument is the failure cause, or null on normal
 * completion. kind selects the action.
 */
class CompletionCallback(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Lambda<Any>(1), OnCompletion {

    override fun invoke(value: Any?): Any {
        val e = value as Throwable?
        when (this.kind) {
            0 -> {
                (this.target as FrameHandler).handler.removeCallbacks(this.argument as ActionRunnable2)
            }
            // The stop reason is forwarded only for StopException. The future is cancelled in
            // every case, without interrupting a running task.
            1 -> {
                if (e is StopException) {
                    val stopReason: Int = e.reason
                    (this.target as Stoppable).stop(stopReason)
                }
                (this.argument as ListenableFuture<*>).cancel(false)
            }
            2 -> {
                (this.target as CancelHandler).invoke(e)
                val dao = this.argument as SystemIdDao
                (dao.handler as StateHolder).close(e, false)
                // Drain the remaining elements, handing each one the failure.
                var handled: Unit?
                do {
                    var element: Any? = (dao.handler as StateHolder).poll()
                    handled = null
                    // The Empty marker counts as no element, so the drain loop ends.
                    if (element is Empty) {
                        element = null
                    }
                    if (element != null) {
                        Invoker.instance.invoke(element, e)
                        handled = Unit
                    }
                } while (handled != null)
            }
            else -> {
                val completer = this.target as l_2
                if (e != null) {
                    // On cancellation the underlying future is cancelled with interruption. The
                    // completer's fields are cleared only if that cancel succeeds.
                    if (e is CancellationException) {
                        completer.d = true
                        val future = completer.b
                        if (future != null && future.b.cancel(true)) {
                            completer.a = null
                            completer.b = null
                            completer.c = null
                        }
                    } else {
                        // Any other failure is passed to the completer.
                        completer.b(e)
                    }
                } else {
                    // A null cause means the job finished. A state that is still Incomplete is an
                    // error, and an exceptional state rethrows its cause.
                    val state = (this.argument as Deferred).currentState()
                    if (state is Incomplete) {
                        throw IllegalStateException("This job has not completed yet")
                    }
                    if (state is CompletedExceptionally) {
                        throw state.cause
                    }
                    completer.a(JobKt.unbox(state))
                }
            }
        }
        return Unit
    }
}
