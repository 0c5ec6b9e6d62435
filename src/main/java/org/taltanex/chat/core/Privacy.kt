package org.taltanex.chat.core

/**
 * Account-level privacy settings: whether to send typing indicators and
 * read receipts.
 */
data class Privacy(
    var readReceipts: Boolean,
    var typingIndicators: Boolean,
) {
    /**
     * An empty companion lets extensions be declared and called as Privacy.name().
     */
    companion object
}
