package spans

import emoji.SpanInfo

/**
 * Visits each emoji found in a text. handleSpan returns false to stop the scan; getResult gives
 * what the visits built.
 */
interface Task2 {
    fun handleSpan(text: CharSequence, start: Int, end: Int, spanInfo: SpanInfo): Boolean

    fun getResult(): Any?
}
