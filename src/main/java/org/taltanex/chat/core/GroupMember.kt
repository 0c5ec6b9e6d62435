/*
 * Group member record; its ByteArray ids make the generated equals and hashCode compare by
 * reference, not by content.
 */
package org.taltanex.chat.core

public data class GroupMember(
    var accountId: ByteArray,
    var isMe: Boolean,
    var role: GroupRole,
    var devices: List<UShort>,
    var addedBy: ByteArray,
    var joinedAt: ULong,
    var name: String?,
    var displayName: String?,
    var avatarPath: String?,
    var badge: String?
) {
    public companion object
}
