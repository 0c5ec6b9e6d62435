package org.taltanex.chat.data.groups

/**
 * A roster entry: an account-id plus whatever profile data is known. Only the account-id
 * is required; the rest is optional.
 */
data class GroupMember(
    val accountId: String,
    val username: String? = null,
    val displayName: String? = null,
    val avatarPath: String? = null,
    val badge: String? = null,
    val role: GroupRole = GroupRole.Member,
    val joinedAt: Long = 0,
    val isMe: Boolean = false,
) {
    val isAdmin: Boolean get() = role == GroupRole.Admin

    /** The name to render: "You" for me, else display name, else @handle, else an "Unknown"
     *  label with the start of the account-id. */
    val title: String
        get() = when {
            // Order is fixed: isMe wins over any known name, then display name, then handle; e.g.
            // account-id "a1b2c3d4" with no names shows "Unknown · a1b2c3".
            isMe -> "You"
            displayName != null -> displayName
            username != null -> "@$username"
            else -> "Unknown · ${accountId.take(6)}"
        }

    /** "@handle" when a username is known, else null. */
    val handle: String? get() = username?.let { "@$it" }
}
