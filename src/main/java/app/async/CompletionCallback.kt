package app.async

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.billing.tasks.SystemIdDao
import app.callbacks.Invoker
import app.compat.ActionRunnable2
import app.service.Stoppable
import app.work.StopException
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel

/**
 * This is a one-argument completion lambda whose argument is the failure cause, or null on normal
 * completion. kind selects the action.
 */
class CompletionCallback(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Lambda<Any>(1), Function1<Any?, Any> {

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
                (this.target as (Throwable?) -> Any?).invoke(e)
                val dao = this.argument as SystemIdDao
                (dao.value3 as Channel<Any?>).close(e)
                // Drain the remaining elements, handing each one the failure.
                var handled: Unit?
                do {
                    // An empty queue yields null, so the drain loop ends.
                    val element: Any? = (dao.value3 as Channel<Any?>).tryReceive().getOrNull()
                    handled = null
                    if (element != null) {
                        Invoker.instance.invoke(element, e)
                        handled = Unit
                    }
                } while (handled != null)
            }
            else -> {
                val completer = this.target as CallbackToFutureAdapter.Completer<Any?>
                if (e != null) {
                    // On cancellation the underlying future is cancelled with interruption.
                    if (e is CancellationException) {
                        completer.setCancelled()
                    } else {
                        // Any other failure is passed to the completer.
                        completer.setException(e)
                    }
                } else {
                    // A null cause means the job finished. getCompleted throws IllegalStateException
                    // while the job is still incomplete, and rethrows the cause of a failed job.
                    val state = (this.argument as Deferred<Any?>).getCompleted()
                    completer.set(state)
                }
            }
        }
        return Unit
    }
}
