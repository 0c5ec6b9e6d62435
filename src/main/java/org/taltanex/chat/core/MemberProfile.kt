package org.taltanex.chat.core

/** The profile of one account as seen by group members. */
data class MemberProfile(
    var accountId: ByteArray,
    var name: String?,
    var displayName: String?,
    var avatarPath: String?,
    var badge: String?,
) {
    companion object
}
