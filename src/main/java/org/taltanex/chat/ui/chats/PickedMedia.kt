package org.taltanex.chat.ui.chats

import android.net.Uri
import java.io.File

/**
 * A picked or captured attachment. [captured] points at a temp file this app
 * created, if any; [discard] deletes it.
 */
data class PickedMedia(
    val uri: Uri,
    val mime: String,
    val durationMs: Long = 0,
    val captured: File? = null,
) {
    /** Whether this is a video, judged by its MIME type. */
    val isVideo: Boolean get() = mime.startsWith("video/")

    /** Deletes the captured temp file, if there is one. */
    fun discard() { captured?.delete() }
}
