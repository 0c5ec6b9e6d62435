/*
 * Adapts the core IceClient's group API to the app's GroupsRepository, turning the app's
 * hex-string ids into byte arrays with unhex before every client call and converting core results
 * back through the toApp and toDetails mappers. The client is fetched from core on every access
 * rather than held. Group details combine two client reads: the group info and the mute time from
 * its chat list entry. The companion mappers between core and app enums, settings and system
 * events are public, so code outside this class can reuse them.
 */
package org.taltanex.chat.data.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.GroupInfo
import org.taltanex.chat.core.GroupProblem
import org.taltanex.chat.core.GroupRequestAction
import org.taltanex.chat.core.GroupState
import org.taltanex.chat.core.GroupSystemEvent
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.IceException
import org.taltanex.chat.core.NewGroup
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.unhex
import org.taltanex.chat.core.GroupAccess as CoreGroupAccess
import org.taltanex.chat.core.GroupRole as CoreGroupRole
import org.taltanex.chat.core.GroupSettings as CoreGroupSettings
import org.taltanex.chat.core.NotAddedReason as CoreNotAddedReason

class CoreGroupsRepository(private val core: Core) : GroupsRepository {

    /** Re-read from [core] on each use. */
    private val client: IceClient get() = core.client
    /**
     * Null when there is no account; toDetails uses it as a second check for which member entry is
     * the current user.
     */
    private val myId: String? get() = client.account()?.accountId?.hex()

    /**
     * Emits the hex group id for the four group events; mapNotNull drops every other event because
     * the else branch returns null.
     */
    override val changes: Flow<String> = core.events.mapNotNull { event ->
        when (event) {
            is IceEvent.GroupJoined -> event.groupId.hex()
            is IceEvent.GroupUpdated -> event.groupId.hex()
            is IceEvent.GroupRemoved -> event.groupId.hex()
            is IceEvent.GroupMoved -> event.groupId.hex()
            else -> null
        }
    }

    /**
     * The sort key falls back from display name to username to an empty string and is lowercased,
     * so "bob" sorts before "Carol".
     */
    @Throws(IceException::class)
    override suspend fun contacts(): List<GroupContact> =
        client.conversations()
            // Only accepted, unblocked chats with an unchanged identity and a known name
            // can be added to a group.
            .filter { it.accepted && !it.blocked && !it.identityChanged && it.name != null }
            .map { GroupContact(it.peer.hex(), it.name, it.displayName, it.avatarPath, it.badge) }
            .sortedBy { (it.displayName ?: it.username ?: "").lowercase() }

    /**
     * A failure while reading the license hands null to capForTier instead of propagating.
     */
    override suspend fun myMemberCap(): Int =
        GroupLimits.capForTier(runCatching { client.license().tier }.getOrNull())

    @Throws(IceException::class)
    override suspend fun createGroup(
        title: String,
        description: String,
        photoPath: String?,
        settings: GroupSettings,
        members: List<String>,
    ): CreatedGroup {
        // Member ids are unhexed to bytes and the app settings are mapped to core settings before
        // the request.
        val created = client.createGroup(
            NewGroup(
                title = title, description = description, photoPath = photoPath,
                settings = settings.toCore(), members = members.map { it.unhex() },
            ),
        )
        // Returns the new group's hex id together with the members the core reported as not added.
        return CreatedGroup(created.group.groupId.hex(), created.notAdded.map { it.toApp() })
    }

    @Throws(IceException::class)
    override suspend fun group(id: String): GroupDetails? =
        client.group(id.unhex())?.let { info ->
            // The mute state comes from the group's chat list entry; 0 when it is missing
            // or the lookup fails.
            val mutedUntil = runCatching {
                // Group ids are byte arrays, so they are matched with contentEquals; == would
                // compare references and never match.
                client.chatList().firstOrNull {
                    (it.id as? ConversationId.Group)?.groupId?.contentEquals(info.groupId) == true
                }?.mutedUntil
            }.getOrNull() ?: 0uL
            info.toDetails(mutedUntil)
        }

    override suspend fun addMembers(id: String, accounts: List<String>): List<NotAddedMember> =
        client.addGroupMembers(id.unhex(), accounts.map { it.unhex() }).map { it.toApp() }

    override suspend fun retryPending(id: String): List<NotAddedMember> =
        client.retryPendingMembers(id.unhex()).map { it.toApp() }

    override suspend fun removeMember(id: String, account: String) {
        client.removeGroupMembers(id.unhex(), listOf(account.unhex()))
    }

    override suspend fun setAdmin(id: String, account: String, admin: Boolean) {
        client.setGroupAdmin(id.unhex(), account.unhex(), admin)
    }

    override suspend fun editInfo(id: String, title: String?, description: String?) {
        client.editGroupInfo(id.unhex(), title, description)
    }

    override suspend fun setPhoto(id: String, photoPath: String?) {
        client.setGroupPhoto(id.unhex(), photoPath)
    }

    override suspend fun setSettings(id: String, settings: GroupSettings) {
        client.setGroupSettings(id.unhex(), settings.toCore())
    }

    override suspend fun setMuted(id: String, untilMs: ULong) {
        client.setConversationMuted(ConversationId.Group(id.unhex()), untilMs)
    }

    override suspend fun leave(id: String) = client.leaveGroup(id.unhex())

    /**
     * Only the group lookup, the DELETE request and the message fetch can throw here; any single
     * deleteForMe failure is swallowed, so one failed message does not stop the rest, and a
     * failing deleteChat is ignored.
     */
    override suspend fun deleteChat(id: String) {
        val gid = id.unhex()
        // A group you are still active in is left first with a DELETE request.
        if (client.group(gid)?.state == GroupState.ACTIVE)
            client.respondGroupRequest(gid, GroupRequestAction.DELETE)
        // Then drop the local copy: delete the recent messages for me and mark the chat deleted.
        val conv = ConversationId.Group(gid)
        // DELETE_WINDOW is the count argument passed to conversationMessages.
        client.conversationMessages(conv, DELETE_WINDOW).forEach {
            runCatching { client.deleteForMe(it.id) }
        }
        runCatching { client.deleteChat(gid) }
    }

    /**
     * Returns the id from the repair result instead of echoing the id that was passed in.
     */
    override suspend fun repair(id: String): String =
        client.repairGroup(id.unhex(), emptyList()).groupId.hex()

    @Throws(IceException::class)
    override suspend fun readBy(groupId: String, messageId: Long): GroupReadBy {
        val r = client.groupReceipts(messageId)
        // Mute time is irrelevant for receipts, so 0 is passed instead of scanning the chat list;
        // an unknown group gives an empty member list.
        val members = client.group(groupId.unhex())?.toDetails(mutedUntil = 0uL)?.members.orEmpty()
        // Profiles are only fetched when some reader is not a current member.
        val resolved = if (r.readers.none { reader -> members.none { it.accountId == reader.accountId.hex() } }) emptyList()
            else runCatching { client.profiles(r.readers.map { it.accountId }) }.getOrDefault(emptyList())
        val readers = r.readers.map { reader ->
            val id = reader.accountId.hex()
            // Each reader is resolved first from the group's members, then from the fetched
            // profiles, and otherwise gets an entry with only its id.
            val member = members.firstOrNull { it.accountId == id }
                ?: resolved.firstOrNull { it.accountId.contentEquals(reader.accountId) }
                    ?.let { GroupMember(id, it.name, it.displayName, it.avatarPath, it.badge) }
                ?: GroupMember(id, null)
            // The core read time is converted to Long, and the list is ordered so the most recent
            // reader comes first.
            GroupReadBy.Reader(member, reader.readAt.toLong())
        }.sortedByDescending { it.readAt }
        // The receipt's of count is narrowed to Int alongside the available flag.
        return GroupReadBy(readers, r.of.toInt(), r.available)
    }

    override suspend fun respondInvite(id: String, action: GroupInviteAction) {
        client.respondGroupRequest(
            id.unhex(),
            when (action) {
                GroupInviteAction.Join -> GroupRequestAction.JOIN
                GroupInviteAction.Delete -> GroupRequestAction.DELETE
                GroupInviteAction.Block -> GroupRequestAction.BLOCK
            },
        )
    }

    /**
     * myId is read once into me, so a single account lookup serves every member.
     */
    private fun GroupInfo.toDetails(mutedUntil: ULong): GroupDetails {
        val me = myId
        return GroupDetails(
            id = groupId.hex(),
            title = title,
            description = description,
            avatarPath = avatarPath,
            settings = settings.toApp(),
            memberCap = memberCap.toInt(),
            members = members.map {
                // A member counts as the current user if the core flags it or its hex id equals
                // me; any role other than ADMIN maps to Member.
                GroupMember(
                    it.accountId.hex(), it.name, it.displayName, it.avatarPath, it.badge,
                    if (it.role == CoreGroupRole.ADMIN) GroupRole.Admin else GroupRole.Member,
                    it.joinedAt.toLong(), it.isMe || it.accountId.hex() == me,
                )
            },
            myRole = myRole?.let { if (it == CoreGroupRole.ADMIN) GroupRole.Admin else GroupRole.Member },
            canEditInfo = canEditInfo,
            canAddMembers = canAddMembers,
            canSend = canSend,
            receiptsAndTyping = receiptsAndTyping,
            status = state.toApp(),
            issue = when (problem) {
                // Exhaustive over GroupProblem, so a new core problem fails to compile here.
                GroupProblem.NONE -> GroupIssue.None
                GroupProblem.BAD_COMMIT -> GroupIssue.BadCommit
                GroupProblem.AWAY_TOO_LONG -> GroupIssue.AwayTooLong
            },
            accepted = accepted,
            inviterId = inviter?.hex(),
            mutedUntil = mutedUntil,
            movedTo = movedTo?.hex(),
            pending = pending.map { it.toApp() },
        )
    }

    /**
     * Internal so other code in this module can map the not-added lists that the core returns from
     * create, add and retry calls.
     */
    internal fun org.taltanex.chat.core.NotAddedMember.toApp() = NotAddedMember(
        accountId.hex(), name, displayName,
        when (reason) {
            // Exhaustive over the core reasons, so each new reason needs an app counterpart.
            CoreNotAddedReason.NEEDS_UPDATE -> NotAddedReason.NeedsUpdate
            CoreNotAddedReason.BLOCKED -> NotAddedReason.Blocked
            CoreNotAddedReason.NOT_FOUND -> NotAddedReason.NotFound
            CoreNotAddedReason.FAILED -> NotAddedReason.Failed
        },
        willRetry,
    )

    companion object {
        // Unsigned literal, since it is passed straight to the client's message fetch.
        private const val DELETE_WINDOW = 5000u

        // All exhaustive: a state added in `core` stops compiling here rather than slipping
        // by as the group's status.
        fun GroupState.toApp(): GroupStatus = when (this) {
            GroupState.ACTIVE -> GroupStatus.Active
            GroupState.LEFT -> GroupStatus.Left
            GroupState.REMOVED -> GroupStatus.Removed
            GroupState.BROKEN -> GroupStatus.Broken
        }

        // Every access value other than ALL becomes Admins, and the reverse mapping sends every
        // value other than All to ADMINS, so both values round-trip.
        private fun CoreGroupAccess.toApp() = if (this == CoreGroupAccess.ALL) GroupAccess.All else GroupAccess.Admins
        private fun GroupAccess.toCore() = if (this == GroupAccess.All) CoreGroupAccess.ALL else CoreGroupAccess.ADMINS

        // Fields map positionally, and the expire timer passes through unchanged in both
        // directions.
        fun CoreGroupSettings.toApp() = GroupSettings(editInfo.toApp(), addMembers.toApp(), send.toApp(), expireTimer)
        fun GroupSettings.toCore() = CoreGroupSettings(editInfo.toCore(), addMembers.toCore(), send.toCore(), expireTimer)

        // Actor and account ids are turned into hex strings, and each when branch ends the
        // expression, so an added event type must be mapped before this compiles.
        fun GroupSystemEvent.toApp(): GroupSystemLine = when (this) {
            is GroupSystemEvent.Created -> GroupSystemLine.Created(actor.hex())
            is GroupSystemEvent.Added -> GroupSystemLine.Added(actor.hex(), accounts.map { it.hex() })
            is GroupSystemEvent.Removed -> GroupSystemLine.Removed(actor.hex(), accounts.map { it.hex() })
            is GroupSystemEvent.Left -> GroupSystemLine.Left(account.hex())
            is GroupSystemEvent.RoleChanged -> GroupSystemLine.RoleChanged(actor.hex(), account.hex(), admin)
            is GroupSystemEvent.TitleChanged -> GroupSystemLine.TitleChanged(actor.hex(), title)
            is GroupSystemEvent.DescriptionChanged -> GroupSystemLine.DescriptionChanged(actor.hex())
            is GroupSystemEvent.PhotoChanged -> GroupSystemLine.PhotoChanged(actor.hex())
            is GroupSystemEvent.SettingsChanged -> GroupSystemLine.SettingsChanged(actor.hex())
            is GroupSystemEvent.TimerChanged -> GroupSystemLine.TimerChanged(actor.hex(), seconds)
            is GroupSystemEvent.DevicesChanged -> GroupSystemLine.DevicesChanged(account.hex())
            is GroupSystemEvent.YouWereRemoved -> GroupSystemLine.YouWereRemoved(actor.hex())
            is GroupSystemEvent.Moved -> GroupSystemLine.Moved(to.hex())
        }
    }
}
