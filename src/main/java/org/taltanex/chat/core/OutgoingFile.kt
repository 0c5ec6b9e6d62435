package org.taltanex.chat.core

/**
 * Everything needed to send one file. Voice notes set `voice` and a
 * `waveform`.
 */
data class OutgoingFile(
    var path: String,
    var contentType: String,
    var fileName: String,
    /** Render as a voice note rather than a generic file. */
    var voice: Boolean = false,
    /** Duration in ms. */
    var durationMs: UInt = 0u,
    /** Waveform amplitudes. */
    var waveform: ByteArray? = null,
    var thumbnailPath: String? = null,
) {
    /**
     * waveform is a ByteArray, so generated equals and hashCode compare it by reference, not by
     * its amplitudes.
     */
    companion object
}
