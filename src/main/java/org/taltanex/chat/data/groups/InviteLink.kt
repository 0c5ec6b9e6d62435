package org.taltanex.chat.data.groups

/**
 * Data class, so two links are equal only when both fields match.
 */
data class InviteLink(
    /// The invite link.
    val url: String,
    /// The web form of the invite link.
    val webUrl: String,
)
