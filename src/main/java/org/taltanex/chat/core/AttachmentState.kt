package org.taltanex.chat.core

/** An attachment's local state. */
enum class AttachmentState {
    /** Our own, mid-upload. */
    UPLOADING,
    /** Not yet downloaded. */
    REMOTE,
    /** Mid-download. */
    DOWNLOADING,
    /** Available locally. */
    LOCAL,
    /** Download or upload failed. */
    FAILED,
    /** Expired remotely. */
    EXPIRED;

    /**
     * Empty so extension functions can be declared on AttachmentState.Companion.
     */
    companion object
}
