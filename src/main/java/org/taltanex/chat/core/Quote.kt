package org.taltanex.chat.core

/**
 * A citation of an earlier message: who wrote it, when it was sent, the
 * quoted text and the target message.
 */
data class Quote internal constructor(
    var author: ByteArray,
    var sentAt: ULong,
    var text: String,
    /** The target's local id, or null. */
    var targetId: Long?,
) {
    /**
     * With the constructor internal, only code in this module, like FfiConverterTypeQuote, creates
     * instances.
     */
    companion object
}
