package org.taltanex.chat.ui.groups

import org.taltanex.chat.data.groups.GroupContact
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.data.groups.GroupMember
import org.taltanex.chat.data.groups.NotAddedMember

data class GroupInfoState(
    val loading: Boolean = true,
    val group: GroupDetails? = null,
    /** @username / name filter typed directly in the member search. */
    val memberQuery: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val addable: List<GroupContact> = emptyList(),
    val notAdded: List<NotAddedMember> = emptyList(),
) {
    /**
     * Member list filtered locally by [memberQuery], matching the title or
     * the username; a leading "@" in the query is ignored.
     */
    val members: List<GroupMember>
        get() {
            val g = group ?: return emptyList()
            // Only one leading "@" is dropped, so " @Ann " matches username "ann".
            val q = memberQuery.trim().removePrefix("@").lowercase()
            if (q.isEmpty()) return g.members
            return g.members.filter {
                // Members without a username can match by title only.
                it.title.lowercase().contains(q) ||
                    it.username?.lowercase()?.contains(q) == true
            }
        }

    /**
     * Clamped so a group over its cap shows no room: cap 200 with 205 members gives 0, not -5.
     */
    val roomLeft: Int get() = group?.let { (it.memberCap - it.memberCount).coerceAtLeast(0) } ?: 0
}
