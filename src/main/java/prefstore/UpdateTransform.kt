package prefstore

import kotlin.coroutines.Continuation

/**
 * Wraps a transform handed to a store update and calls it with the current value.
 */
class UpdateTransform(
    private val transform: Function2<Any?, Any?, Any?>,
    private val continuation: Continuation<Any?>?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(current: Any?, continuation: Any?): Any? {
        return transform.invoke(current, continuation)
    }
}
