package store

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow

/**
 * A store of one value: `data` emits it, `updateData` replaces it with what the transform returns.
 * The continuation is the caller's suspension point.
 */
interface PreferenceStore {
    fun getData(): Flow<Any?>

    fun updateData(transform: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any?
}
