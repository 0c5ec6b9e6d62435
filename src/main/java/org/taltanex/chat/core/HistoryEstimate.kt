package org.taltanex.chat.core

/** Estimated history size: conversations, messages and media bytes. */
data class HistoryEstimate(
    var conversations: ULong,
    var messages: ULong,
    var mediaBytes: ULong,
) {
    /**
     * Empty companion so extensions can be declared on HistoryEstimate.Companion.
     */
    companion object
}
