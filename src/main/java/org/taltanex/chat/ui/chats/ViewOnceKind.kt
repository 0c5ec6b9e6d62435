package org.taltanex.chat.ui.chats

/** Which kind of media a view-once item carries, with its display label. */
enum class ViewOnceKind(val label: String) {
    Photo("Photo"),
    Video("Video"),
    /**
     * Display text comes from label, not name. This constant's label differs from its name.
     */
    Voice("Voice message"),
    Media("Media"),
}
