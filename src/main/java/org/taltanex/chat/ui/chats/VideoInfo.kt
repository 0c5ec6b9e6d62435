package org.taltanex.chat.ui.chats

/** Thumbnail and duration of a video attachment. */
class VideoInfo(
    val thumbnailPath: String?,
    val durationMs: UInt,
)
