package org.taltanex.chat.core

/**
 * One conversation for the list: peer key, the latest message and
 * the locally tracked metadata.
 */
data class Conversation(
    var peer: kotlin.ByteArray,
    var accepted: kotlin.Boolean,
    var expireTimer: kotlin.UInt,
    var identityChanged: kotlin.Boolean,
    var verified: kotlin.Boolean,
    var badge: kotlin.String?,
    var name: kotlin.String?,
    /**
     * Unread message count.
     */
    var unread: kotlin.UInt,
    var lastAt: kotlin.ULong?,
    var lastBody: kotlin.String?,
    var displayName: kotlin.String?,
    /**
     * Local contact photo file path.
     */
    var avatarPath: kotlin.String?,
    var blocked: kotlin.Boolean,
    /**
     * Per-conversation mute end.
     */
    var mutedUntil: kotlin.ULong
) {
    /**
     * Generated equals compares peer by array reference, so equal keys in separate arrays differ.
     * The companion allows extensions on Conversation.Companion.
     */
    companion object
}
