package org.taltanex.chat.core

/** An attachment's metadata + local state. */
data class Attachment(
    /** Message-local id. */
    var id: kotlin.Long,
    /** MIME content type. */
    var contentType: kotlin.String,
    /** File name. */
    var fileName: kotlin.String,
    /** Size in bytes. */
    var size: kotlin.ULong,
    /** Image dimensions. */
    var width: kotlin.UInt,
    var height: kotlin.UInt,
    /** A precomputed placeholder + preview. */
    var blurhash: kotlin.String,
    var thumbnail: ByteArray,
    /** Local state. */
    var state: AttachmentState,
    /** Where the decrypted bytes are, once `Local`. */
    var localPath: kotlin.String?,
    /** Voice-note fields: whether this is a voice note, its duration, its
     *  amplitude envelope, and when it was first played. */
    var voice: kotlin.Boolean,
    var durationMs: kotlin.UInt,
    var waveform: ByteArray,
    var playedAt: kotlin.ULong?
) {
    /**
     * Generated equals and hashCode compare thumbnail and waveform by array reference, so equal
     * bytes in separate arrays differ. The empty companion lets callers declare extension
     * functions.
     */
    companion object
}
