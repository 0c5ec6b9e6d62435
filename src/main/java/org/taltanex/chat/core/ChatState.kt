/*
 * Holds mutable per-chat pinned, archived and marked-unread flags, all false by default, plus a
 * wallpaper id.
 */
package org.taltanex.chat.core

data class ChatState(
    var pinned: Boolean = false,
    var archived: Boolean = false,
    var markedUnread: Boolean = false,
    var wallpaperId: kotlin.String = ""
) {
    companion object
}
