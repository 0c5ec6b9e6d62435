package org.taltanex.chat.core

/** Options for moving history to a device. */
data class HistoryTransfer(
    /** Only messages newer than this many days (default 30). */
    var days: UInt = 30u,
    /** Include media attachments. Default false: text only. */
    var includeMedia: Boolean = false,
) {
    /**
     * Empty companion so extensions can be declared on HistoryTransfer.Companion.
     */
    companion object
}
