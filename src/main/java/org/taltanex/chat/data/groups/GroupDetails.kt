package org.taltanex.chat.data.groups

/**
 * Everything the group screens render. Carrying the lifecycle bits is what lets a moved-on
 * or broken group not render as a live one.
 */
data class GroupDetails(
    val id: String,
    val title: String,
    val description: String = "",
    /** Local path, or `null` when unset. */
    val avatarPath: String? = null,
    val settings: GroupSettings = GroupSettings(),
    val memberCap: Int = GroupLimits.FREE_MEMBERS,
    val members: List<GroupMember> = emptyList(),
    val myRole: GroupRole? = GroupRole.Member,
    val canEditInfo: Boolean = false,
    val canAddMembers: Boolean = false,
    val canSend: Boolean = true,
    val receiptsAndTyping: Boolean = true,
    val status: GroupStatus = GroupStatus.Active,
    val issue: GroupIssue = GroupIssue.None,
    val accepted: Boolean = true,
    val inviterId: String? = null,
    /** 0 = not muted. */
    val mutedUntil: ULong = 0u,
    val movedTo: String? = null,
    /** Invitees that could not be added. */
    val pending: List<NotAddedMember> = emptyList(),
) {
    /**
     * Counts only roster entries; invitees listed in pending are not included.
     */
    val memberCount: Int get() = members.size
    /**
     * A null myRole yields false, the same as a plain member.
     */
    val amAdmin: Boolean get() = myRole == GroupRole.Admin
    val active: Boolean get() = status == GroupStatus.Active
    /**
     * Looks the inviter up in members, so this is null both when no inviter id is set and when
     * that account is not on the roster.
     */
    val inviter: GroupMember? get() = inviterId?.let { id -> members.firstOrNull { it.accountId == id } }
    /** A lifecycle block the viewer can act on, distinct from a transient send hold. */
    val needsRepair: Boolean get() = issue != GroupIssue.None || status == GroupStatus.Broken
}
