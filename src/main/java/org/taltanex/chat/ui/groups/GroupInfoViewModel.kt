/*
 * Holds the group info screen's state in a StateFlow and routes every change through the
 * repository. load() fetches the group and contacts, keeps the previous group and error when a
 * fetch fails, and works out which contacts can still be added. Mutations go through run(), which
 * sets busy, clears the error, calls the repository, records any failure through errorText, then
 * reloads. Local validation failures set an error without calling the repository. actionsFor,
 * heirIfLastAdmin and the edit and settings methods read the last loaded group, so load() must
 * have succeeded for them to act.
 */
package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.taltanex.chat.data.groups.GroupAccess
import org.taltanex.chat.data.groups.GroupInviteAction
import org.taltanex.chat.data.groups.GroupLimits
import org.taltanex.chat.data.groups.GroupMember
import org.taltanex.chat.data.groups.GroupReadBy
import org.taltanex.chat.data.groups.GroupsRepository

/// The group info/manage screen's state + every mutation. Each mutation reloads the group
/// afterwards and surfaces a failure as the error string.
class GroupInfoViewModel(
    private val repo: GroupsRepository,
    val groupId: String,
    private val errorText: (Throwable) -> String = plainError,
) {
    private val _state = MutableStateFlow(GroupInfoState())
    val state: StateFlow<GroupInfoState> = _state

    suspend fun load() {
        val groupR = runCatching { repo.group(groupId) }
        val contactsR = runCatching { repo.contacts() }
        // A failed contacts fetch yields an empty list and no error, so addable ends up empty.
        val contacts = contactsR.getOrDefault(emptyList())
        _state.update {
            // If the group fetch fails, the previously loaded group stays; only this fetch's
            // failure can set the error here.
            val group = groupR.getOrNull() ?: it.group
            // Contacts that are neither members nor pending in the group.
            val notAdded = contacts.filter { c ->
                group == null ||
                    (group.members.none { m -> m.accountId == c.accountId } &&
                        group.pending.none { p -> p.accountId == c.accountId })
            }
            it.copy(
                loading = false,
                group = group,
                error = groupR.exceptionOrNull()?.let(errorText) ?: it.error,
                addable = notAdded,
            )
        }
    }

    fun setMemberQuery(q: String) = _state.update { it.copy(memberQuery = q) }
    fun clearError() = _state.update { it.copy(error = null) }
    fun clearNotAdded() = _state.update { it.copy(notAdded = emptyList()) }

    /// Per-row member management (none for yourself; modifications only for an active admin).
    fun actionsFor(m: GroupMember): MemberActions {
        val g = _state.value.group
        val canModify = g != null && g.amAdmin && g.active
        return MemberActions(
            message = !m.isMe,
            makeAdmin = canModify && !m.isMe && !m.isAdmin,
            removeAdmin = canModify && !m.isMe && m.isAdmin,
            remove = canModify && !m.isMe,
        )
    }

    /// The other member to hand admin to (earliest joiner), when leaving would strand the room —
    /// last admin with others remaining; null otherwise.
    fun heirIfLastAdmin(): GroupMember? {
        val g = _state.value.group ?: return null
        if (!g.amAdmin) return null
        val others = g.members.filterNot { it.isMe }
        // No heir when there is nobody else or another admin already exists. For example, you as
        // the only admin plus members B and C yields the earlier joiner of B and C.
        if (others.isEmpty() || others.any { it.isAdmin }) return null
        // On equal joinedAt, the first such member in list order wins.
        return others.minBy { it.joinedAt }
    }

    /// One mutation: busy on, run, mark busy off + error, reload.
    private suspend fun run(block: suspend () -> Unit): Boolean {
        _state.update { it.copy(busy = true, error = null) }
        val result = runCatching { block() }
        // busy is turned off before the reload, so the error shows while load() runs.
        _state.update { it.copy(busy = false, error = result.exceptionOrNull()?.let(errorText)) }
        // The reload happens on failure too, so the state follows the repository either way.
        load()
        return result.isSuccess
    }

    suspend fun addMembers(accounts: List<String>): Boolean {
        if (accounts.isEmpty()) return true
        val s = _state.value
        // For example, with roomLeft 2 and three accounts, the cap error is set and neither the
        // repository nor busy is touched.
        if (accounts.size > s.roomLeft) {
            val cap = s.group?.memberCap ?: GroupLimits.FREE_MEMBERS
            _state.update { it.copy(error = GroupText.capReached(cap)) }
            return false
        }
        return run {
            val left = repo.addMembers(groupId, accounts)
            // Set inside the block, before the reload; load() never writes notAdded, so the list
            // survives until clearNotAdded().
            _state.update { it.copy(notAdded = left) }
        }
    }
    suspend fun retryPending() = run {
        val left = repo.retryPending(groupId)
        _state.update { it.copy(notAdded = left) }
    }
    suspend fun remove(m: GroupMember) = run { repo.removeMember(groupId, m.accountId) }
    suspend fun setAdmin(m: GroupMember, admin: Boolean) = run { repo.setAdmin(groupId, m.accountId, admin) }

    suspend fun editInfo(title: String, description: String): Boolean {
        val g = _state.value.group ?: return false
        val t = title.trim()
        // The title limit applies after trimming. The description limit below applies to the
        // untrimmed text.
        if (t.isEmpty() || t.length > GroupLimits.TITLE_MAX) {
            _state.update { it.copy(error = "Give the group a name (up to 64 characters).") }
            return false
        }
        if (description.length > GroupLimits.DESCRIPTION_MAX) {
            _state.update { it.copy(error = "The description can be up to 512 characters.") }
            return false
        }
        // A null field tells the repository to leave that value as it is. Only changed fields are
        // sent.
        val newTitle = t.takeIf { it != g.title }
        val newDesc = description.trim().takeIf { it != g.description }
        // Reports success without a repository call or a reload.
        if (newTitle == null && newDesc == null) return true // nothing changed
        return run { repo.editInfo(groupId, newTitle, newDesc) }
    }

    suspend fun setPhoto(path: String?) = run { repo.setPhoto(groupId, path) }

    suspend fun setAccess(
        editInfo: GroupAccess? = null,
        addMembers: GroupAccess? = null,
        send: GroupAccess? = null,
    ): Boolean {
        // A null argument keeps the current value. With no group loaded, nothing happens and false
        // is returned.
        val current = _state.value.group?.settings ?: return false
        val next = current.copy(
            editInfo = editInfo ?: current.editInfo,
            addMembers = addMembers ?: current.addMembers,
            send = send ?: current.send,
        )
        // Identical settings skip the repository and the reload.
        if (next == current) return true
        return run { repo.setSettings(groupId, next) }
    }

    suspend fun setTimer(seconds: UInt): Boolean {
        val current = _state.value.group?.settings ?: return false
        if (current.expireTimer == seconds) return true
        return run { repo.setSettings(groupId, current.copy(expireTimer = seconds)) }
    }

    suspend fun setMuted(untilMs: ULong) = run { repo.setMuted(groupId, untilMs) }
    suspend fun leave() = run { repo.leave(groupId) }
    suspend fun deleteChat() = run { repo.deleteChat(groupId) }

    /// Runs the repair for this group. Returns the id the repository reports; null when the
    /// repair fails.
    suspend fun repair(): String? {
        var replaced: String? = null
        // On failure the assignment never runs, so null is returned and run() has already set the
        // error.
        run { replaced = repo.repair(groupId) }
        return replaced
    }

    suspend fun respondInvite(action: GroupInviteAction) = run { repo.respondInvite(groupId, action) }

    /// On-demand read-by for a message; a failure surfaces as the error text and yields null.
    suspend fun readBy(messageId: Long): GroupReadBy? = runCatching {
        // Bypasses run(), so busy is not set and no reload follows.
        repo.readBy(groupId, messageId)
    }.getOrElse {
        _state.update { s -> s.copy(error = errorText(it)) }
        null
    }
}
