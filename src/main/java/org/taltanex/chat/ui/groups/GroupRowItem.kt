package org.taltanex.chat.ui.groups

import org.taltanex.chat.data.groups.GroupStatus

/** A row of the group list. */
data class GroupRowItem(
    val id: String,
    val title: String,
    val avatarPath: String?,
    val memberCount: Int,
    val unread: Int,
    val lastAt: Long,
    val lastLine: String?,
    /** End of the mute, 0 = not muted. */
    val mutedUntil: ULong = 0uL,
    val pinned: Boolean = false,
    /** A group awaiting accept or decline. */
    val request: Boolean = false,
    val status: GroupStatus = GroupStatus.Active,
)
