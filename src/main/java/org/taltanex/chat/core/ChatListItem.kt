/*
 * Holds one chat-list row as a data class with all-var fields, so equals, hashCode and copy cover
 * every field, and any field can be changed in place.
 */
package org.taltanex.chat.core

data class ChatListItem (
    var id: ConversationId,
    var title: String?,
    var username: String?,
    var avatarPath: String?,
    var unread: UInt,
    var lastAt: ULong?,
    var lastBody: String?,
    var mutedUntil: ULong,
    var state: ChatState,
    var accepted: Boolean,
    var blocked: Boolean,
    var badge: String?,
    var verified: Boolean,
    var memberCount: UInt,
    var groupState: GroupState?
) {
    companion object
}
