package org.taltanex.chat.data.devices

/** A history transfer in flight or just finished. [outgoing] is true when
 * this phone is the sender. */
data class HistoryProgress(
    val outgoing: Boolean,
    val done: Long,
    val total: Long,
    val finished: Boolean = false,
    val messages: Long = 0,
    /** Reason the transfer failed, or null. */
    val error: String? = null,
) {
    /**
     * A total of zero or less gives 0 instead of dividing by zero. For example, done 50 of 200
     * gives 25.
     */
    val percent: Int get() = if (total <= 0) 0
        else ((done * 100) / total).coerceIn(0, 100).toInt()
}
