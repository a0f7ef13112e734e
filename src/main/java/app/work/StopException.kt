package app.work

import java.util.concurrent.CancellationException

/**
 * Cancels running work because it was stopped; reason is the stop reason code.
 */
class StopException(@JvmField val reason: Int) : CancellationException("The worker was stopped")
