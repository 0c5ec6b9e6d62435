/*
 * An in-memory GroupsRepository for tests. Every overridden call first runs check, which throws a
 * one-shot armed error. Most calls then look the group up and test a permission flag. They store
 * an updated copy through put, which recomputes role, permissions, member order and receipt
 * availability, then emits the group id on changes. Tests can change the groups map, contact list,
 * blocked and needsUpdate sets between calls. createGroup and addMembers pass accounts through
 * sortOut, which splits them into joiners and not-added members.
 */
package org.taltanex.chat.data.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** In-memory repository. Holds real state (so a created group shows up in the
 *  list), lets tests arm an error or force a "needs update" account, and
 *  records what was called. */
class FakeGroupsRepository(
    contacts: List<GroupContact> = SampleGroups.contacts,
    var memberCap: Int = GroupLimits.FREE_MEMBERS,
    val me: GroupMember = SampleGroups.me,
) : GroupsRepository {

    /**
     * Thrown by the next repository call only; check clears it before throwing, so the call after
     * that succeeds.
     */
    var failWith: Throwable? = null

    /** Accounts that read "needs app update" and so can't be added. */
    val needsUpdate = mutableSetOf<String>()
    /**
     * Checked before needsUpdate in sortOut, so an account in both sets is reported as Blocked.
     */
    val blocked = mutableSetOf<String>()

    /**
     * Keeps insertion order, and every value stored here has passed through withPermissions.
     */
    val groups = linkedMapOf<String, GroupDetails>()
    var contactList: List<GroupContact> = contacts
    /**
     * Canned answers keyed by message id alone, returned for that id whatever group id is asked.
     */
    val readBy = mutableMapOf<Long, GroupReadBy>()

    // Recorded calls, for assertions.
    val deleted = mutableListOf<String>()
    /**
     * Recorded before the group lookup, so an unknown id still leaves an entry even though the
     * call then throws.
     */
    val responses = mutableListOf<Pair<String, GroupInviteAction>>()

    /**
     * There is no replay, so ids emitted while nobody collects are lost; the buffer lets tryEmit
     * return without suspending for collectors up to 64 values behind.
     */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 64)
    override val changes: Flow<String> = _changes
    /**
     * Shared by createGroup and repair, so ids from both never collide.
     */
    private var nextId = 1

    private fun check() {
        failWith?.let { failWith = null; throw it }
    }

    /**
     * Used by calls that must fail on an unknown id; group and deleteChat read the map directly
     * instead.
     */
    private fun need(id: String) = groups[id]
        ?: throw NoSuchElementException("no group $id")

    /**
     * Derived fields in the copy passed in are stale, so they are always overwritten before
     * storing.
     */
    private fun put(g: GroupDetails) {
        groups[g.id] = withPermissions(g)
        _changes.tryEmit(g.id)
    }

    /** Fills in everything derived from the members, role and settings. */
    private fun withPermissions(g: GroupDetails): GroupDetails {
        // With no member marked isMe, role is null and every permission comes out false.
        val mine = g.members.firstOrNull { it.isMe }
        // A Left group yields a null role, so leaving drops all permissions.
        val role = mine?.role.takeIf { g.status == GroupStatus.Active }
        // An admin is allowed everything, whatever the settings say.
        val canEditInfo = allowed(role, g.settings.editInfo)
        val canAdd = allowed(role, g.settings.addMembers)
        val canSend = allowed(role, g.settings.send)
        // Admins first, then by name.
        val ordered = g.members.sortedWith(
            compareBy({ !it.isAdmin }, { it.title.lowercase() }),
        )
        // Sending also needs an accepted invite, so a group that has not been joined stays
        // read-only.
        return g.copy(
            members = ordered,
            myRole = role,
            canEditInfo = canEditInfo,
            canAddMembers = canAdd,
            canSend = canSend && g.accepted,
            receiptsAndTyping = ordered.size <= GroupLimits.SMALL_GROUP,
        )
    }

    /**
     * A null role is denied everything; GroupAccess.All admits any role, any other access admits
     * only admins.
     */
    private fun allowed(role: GroupRole?, access: GroupAccess) =
        role != null && (access == GroupAccess.All || role == GroupRole.Admin)

    /** Seed a group — for tests that need a specific shape to exist. */
    fun add(g: GroupDetails) = put(g)

    override suspend fun contacts(): List<GroupContact> { check(); return contactList }

    override suspend fun myMemberCap(): Int { check(); return memberCap }

    override suspend fun createGroup(
        title: String,
        description: String,
        photoPath: String?,
        settings: GroupSettings,
        members: List<String>,
    ): CreatedGroup {
        check()
        // Length is checked on the untrimmed title, while the stored title is trimmed.
        require(title.isNotBlank() && title.length <= GroupLimits.TITLE_MAX) { "title" }
        // The creator is the admin, so the cap counts them too.
        if (members.size + 1 > memberCap) throw GroupFullError(memberCap)

        // Zero-padded to 64 hex digits, so nextId 1 becomes 63 zeros followed by 1.
        val id = "%064x".format(nextId++)
        // The cap above counted every requested account, including those sortOut then skips.
        val (ok, skipped) = sortOut(members)
        put(
            GroupDetails(
                id = id,
                title = title.trim(),
                description = description.trim(),
                avatarPath = photoPath,
                settings = settings,
                memberCap = memberCap,
                members = listOf(me.copy(role = GroupRole.Admin)) + ok,
                pending = skipped.filter { it.willRetry },
            ),
        )
        // All skipped accounts are returned, but only those with willRetry were kept as pending.
        return CreatedGroup(id, skipped)
    }

    /** Splits accounts into who joins and who is not added, with the reason. */
    private fun sortOut(accounts: List<String>): Pair<List<GroupMember>, List<NotAddedMember>> {
        val joined = mutableListOf<GroupMember>()
        val skipped = mutableListOf<NotAddedMember>()
        for (a in accounts) {
            // An account missing from contactList still joins, with null username, name, avatar
            // and badge.
            val c = contactList.firstOrNull { it.accountId == a }
            when {
                a in blocked -> skipped += NotAddedMember(
                    accountId = a, username = c?.username, displayName = c?.displayName,
                    reason = NotAddedReason.Blocked,
                )
                a in needsUpdate -> skipped += NotAddedMember(
                    accountId = a, username = c?.username, displayName = c?.displayName,
                    reason = NotAddedReason.NeedsUpdate,
                )
                else -> joined += GroupMember(
                    accountId = a, username = c?.username, displayName = c?.displayName,
                    avatarPath = c?.avatarPath, badge = c?.badge,
                )
            }
        }
        return joined to skipped
    }

    /**
     * Returns null for an unknown id rather than throwing.
     */
    override suspend fun group(id: String) = check().let { groups[id] }

    override suspend fun addMembers(id: String, accounts: List<String>): List<NotAddedMember> {
        check()
        val g = need(id)
        if (!g.canAddMembers) throw NotAllowedError()
        // Only people who aren't already here count against the cap.
        val new = accounts.filter { a -> g.members.none { it.accountId == a } }
        // Example: 5 members, cap 6, request one existing account plus x and y gives 2 new, 7 > 6,
        // so GroupFullError.
        if (g.members.size + new.size > g.memberCap) throw GroupFullError(g.memberCap)
        val (ok, skipped) = sortOut(new)
        // The skipped who will be retried are kept as pending.
        put(
            g.copy(
                members = g.members + ok,
                pending = g.pending
                    .filter { it.accountId !in new } + skipped.filter { it.willRetry },
            ),
        )
        return skipped
    }

    override suspend fun retryPending(id: String): List<NotAddedMember> {
        check()
        val g = need(id)
        // Returns before addMembers, so an empty pending list never reaches its permission or cap
        // checks.
        if (g.pending.isEmpty()) return emptyList()
        // Runs the add again for everyone still pending.
        return addMembers(id, g.pending.map { it.accountId })
    }

    override suspend fun removeMember(id: String, account: String) {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        put(g.copy(members = g.members.filterNot { it.accountId == account }))
    }

    override suspend fun setAdmin(id: String, account: String, admin: Boolean) {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        put(
            g.copy(
                members = g.members.map {
                    if (it.accountId == account) {
                        // An account not in the group changes nothing, yet put still emits the id.
                        it.copy(role = if (admin) GroupRole.Admin else GroupRole.Member)
                    } else it
                },
            ),
        )
    }

    override suspend fun editInfo(id: String, title: String?, description: String?) {
        check()
        val g = need(id)
        if (!g.canEditInfo) throw NotAllowedError()
        // A null field keeps the current value; unlike createGroup, nothing is trimmed or
        // length-checked.
        put(g.copy(title = title ?: g.title, description = description ?: g.description))
    }

    override suspend fun setPhoto(id: String, photoPath: String?) {
        check()
        val g = need(id)
        if (!g.canEditInfo) throw NotAllowedError()
        // A null path clears the avatar.
        put(g.copy(avatarPath = photoPath))
    }

    override suspend fun setSettings(id: String, settings: GroupSettings) {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        put(g.copy(settings = settings))
    }

    override suspend fun setMuted(id: String, untilMs: ULong) {
        check()
        val g = need(id)
        // No permission check: any member state may mute.
        put(g.copy(mutedUntil = untilMs))
    }

    override suspend fun leave(id: String) {
        check()
        val g = need(id)
        var left = g.members.filterNot { it.isMe }
        // Leaving as the only admin hands it to whoever joined earliest.
        if (g.amAdmin && left.none { it.isAdmin } && left.isNotEmpty()) {
            // Ties on joinedAt go to the first in the stored admins-then-name order.
            val heir = left.minBy { it.joinedAt }
            left = left.map {
                if (it.accountId == heir.accountId) it.copy(role = GroupRole.Admin) else it
            }
        }
        // The group stays in the map with status Left, and put then clears role and every
        // permission.
        put(g.copy(status = GroupStatus.Left, members = left))
    }

    override suspend fun deleteChat(id: String) {
        check()
        // No lookup, so an unknown id is still recorded and emitted.
        groups.remove(id)
        deleted += id
        _changes.tryEmit(id)
    }

    override suspend fun repair(id: String): String {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        val newId = "%064x".format(nextId++)
        // The old id stops carrying the group; the new one inherits it.
        put(g.copy(status = GroupStatus.Left, issue = GroupIssue.None, movedTo = newId))
        // Built from the original g, so the new group keeps the members, settings and title.
        put(g.copy(id = newId, status = GroupStatus.Active, issue = GroupIssue.None))
        return newId
    }

    override suspend fun readBy(groupId: String, messageId: Long): GroupReadBy {
        check()
        // A canned answer wins even when the group id is unknown.
        readBy[messageId]?.let { return it }
        val g = need(groupId)
        return GroupReadBy(
            readers = emptyList(),
            of = g.members.count { !it.isMe },
            available = g.receiptsAndTyping,
        )
    }

    override suspend fun respondInvite(id: String, action: GroupInviteAction) {
        check()
        responses += id to action
        val g = need(id)
        when (action) {
            // put recomputes canSend, which now depends only on role and settings.
            GroupInviteAction.Join -> put(g.copy(accepted = true))
            // Deleting and blocking both take the invite out of the list.
            GroupInviteAction.Delete, GroupInviteAction.Block -> {
                // Removed without being recorded in deleted.
                groups.remove(id)
                _changes.tryEmit(id)
            }
        }
    }
}
