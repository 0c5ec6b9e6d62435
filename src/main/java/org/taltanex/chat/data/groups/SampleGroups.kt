/*
 * Builds fixed sample group data from a current user and six contacts. member() turns a
 * GroupContact into a GroupMember, and bookClub combines me and selected contacts into one group.
 * Object properties initialize top to bottom, so bookClub must stay below me and contacts, which
 * it reads.
 */
package org.taltanex.chat.data.groups

/** Sample group data. */
object SampleGroups {
    /**
     * bookClub uses a copy of this member with the Admin role, not this value directly.
     */
    val me = GroupMember(
        accountId = "00000000000000000000000000000001",
        username = "frost.fox", displayName = "Grey", joinedAt = 1, isMe = true,
    )
    /**
     * bookClub picks entries by index, so reordering this list changes who joins and who is admin;
     * indices 4 and 5 are not in the group.
     */
    val contacts = listOf(
        GroupContact("0000000000000000000000000000000a", "alice", "Alice Winter", badge = "pro"),
        GroupContact("0000000000000000000000000000000b", "bob", "Bob Snow"),
        GroupContact("0000000000000000000000000000000c", "carol", "Carol Frost"),
        GroupContact("0000000000000000000000000000000d", "dave", null),
        GroupContact("0000000000000000000000000000000e", "erin.ice", "Erin"),
        GroupContact("0000000000000000000000000000000f", "frank", "Frank North"),
    )

    /**
     * Passes contact fields to GroupMember by position, so this order must match its constructor.
     * The defaults give a plain Member with joinedAt 10.
     */
    fun member(
        c: GroupContact,
        role: GroupRole = GroupRole.Member,
        joinedAt: Long = 10,
    ) =
        GroupMember(
            c.accountId, c.username, c.displayName, c.avatarPath, c.badge, role,
            joinedAt,
        )

    /** Members that could not be added yet. */
    val waiting = listOf(
        NotAddedMember(
            accountId = "00000000000000000000000000000010",
            username = "frost.bot",
            reason = NotAddedReason.NeedsUpdate,
        ),
        NotAddedMember(
            accountId = "00000000000000000000000000000011",
            username = "frost.tester", displayName = "Tester",
            reason = NotAddedReason.NeedsUpdate,
        ),
    )

    /**
     * The id is 64 "b" characters. The five members are me and contacts[0] as admins, then
     * contacts[1] to [3] as members with joinedAt 3 to 5.
     */
    val bookClub = GroupDetails(
        id = "b".repeat(64),
        title = "Book club",
        description = "One book a month. Spoilers after the 20th.",
        settings = GroupSettings(editInfo = GroupAccess.Admins, addMembers = GroupAccess.All),
        myRole = GroupRole.Admin,
        accepted = true,
        canEditInfo = true,
        members = listOf(
            me.copy(role = GroupRole.Admin),
            member(contacts[0], GroupRole.Admin, joinedAt = 2),
            member(contacts[1], joinedAt = 3),
            member(contacts[2], joinedAt = 4),
            member(contacts[3], joinedAt = 5),
        ),
    )
}
