package app.callbacks

import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

/**
 * Hands a message left undelivered in a closed queue the cause of the close: a message that is
 * awaited completes exceptionally with it.
 */
class Invoker {
    fun invoke(element: Any?, cause: Throwable?) {
        (element as? CompletableDeferred<*>)?.completeExceptionally(
            cause ?: CancellationException("The queue was closed before the message was handled")
        )
    }

    companion object {
        @JvmField
        val instance = Invoker()
    }
}
