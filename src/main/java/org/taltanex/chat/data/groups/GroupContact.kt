package org.taltanex.chat.data.groups

/**
 * One person entry: account id, with optional username, display name,
 * avatar and badge.
 */
data class GroupContact(
    val accountId: String,
    val username: String?,
    val displayName: String? = null,
    val avatarPath: String? = null,
    val badge: String? = null,
) {
    /** Best title to render: display name, else @username, else the first six characters of the account id. */
    val title: String
        get() = displayName
            ?: username?.let { "@$it" }
            ?: "Unknown · ${accountId.take(6)}"

    /**
     * Null without a username. Unlike title, this has no fallback.
     */
    val handle: String? get() = username?.let { "@$it" }

    /** Case-insensitive contains-match over display name and username. */
    fun matches(query: String): Boolean {
        // The leading @ is dropped, so "@ann" matches username "ann". A blank query matches
        // everyone.
        val q = query.trim().removePrefix("@").lowercase()
        if (q.isEmpty()) return true
        return displayName?.lowercase()?.contains(q) == true ||
            username?.lowercase()?.contains(q) == true
    }
}
