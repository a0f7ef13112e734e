package app.service

/**
 * Work that can be told to stop, with the reason code.
 */
interface Stoppable {
    fun stop(reason: Int)
}
