package org.taltanex.chat.data.groups

/**
 * A member that could not be added to the group, with the reason.
 */
data class NotAddedMember(
    val accountId: String,
    val username: String?,
    val displayName: String? = null,
    val reason: NotAddedReason = NotAddedReason.NeedsUpdate,
    val willRetry: Boolean = reason == NotAddedReason.NeedsUpdate || reason == NotAddedReason.Failed,
) {
    val handle:
        String?
        get() = username?.let { "@$it" }
    val label:
        String
        get() = handle ?: displayName
            ?: "Unknown · ${accountId.take(6)}"
}
