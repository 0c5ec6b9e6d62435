package org.taltanex.chat.data.devices

/** What the device would send for a given choice. */
data class HistoryEstimate(
    val conversations: Long,
    val messages: Long,
    /** Media bytes that would be sent along. */
    val mediaBytes: Long,
)
