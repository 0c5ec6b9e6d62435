package org.taltanex.chat.ui.chats

import java.io.File

/** A recorded voice note awaiting send/discard. Owns its temp [dir]: [discard]
 *  deletes the whole thing. */
class VoiceDraft(
    val file: File,
    val dir: File,
    val contentType: String,
    val fileName: String,
    val durationMs: Long,
    val waveform: ByteArray,
) {
    /**
     * Deletes all of [dir]; a failed or partial delete goes unreported.
     */
    fun discard() {
        dir.deleteRecursively()
    }
}
