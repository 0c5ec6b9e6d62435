/*
 * Holds one person's pending request to join a group and derives a display title for it.
 */
package org.taltanex.chat.data.groups

/** Someone asking to join a group. */
data class JoinRequester(
    val accountId: String,
    val username: String? = null,
    val displayName: String? = null,
    val avatarPath: String? = null,
    val receivedAt: Long = 0,
) {
    val title:
        String
        get() = displayName ?: username?.let { "@$it" }
            ?: "Someone · ${accountId.take(6)}"
}
