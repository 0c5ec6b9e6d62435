/*
 * Declares the suspending group operations, so every call must run inside a coroutine. It covers
 * contacts, creation, details, read receipts, membership, roles, photo, info, settings, muting,
 * leaving, deletion, invite replies and repair. Only contacts, createGroup, group and readBy
 * declare @Throws, which lists checked exceptions for Java callers. changes exposes a Flow of
 * String values that callers can collect.
 */
package org.taltanex.chat.data.groups

import kotlinx.coroutines.flow.Flow
import org.taltanex.chat.core.IceException

interface GroupsRepository {
    @Throws(IceException::class)
    suspend fun contacts(): List<GroupContact>
    /**
     * Declares GroupFullError as well as IceException, and photoPath may be null.
     */
    @Throws(IceException::class, GroupFullError::class)
    suspend fun createGroup(
        title: String, description: String, photoPath: String?,
        settings: GroupSettings, members: List<String>
    ): CreatedGroup
    /**
     * The return type is nullable, so callers must handle a missing result.
     */
    @Throws(IceException::class)
    suspend fun group(id: String): GroupDetails?
    suspend fun addMembers(id: String, accounts: List<String>): List<NotAddedMember>
    suspend fun removeMember(id: String, account: String)
    suspend fun setAdmin(id: String, account: String, admin: Boolean)
    /** Retry adding every still-pending ("being added") member. */
    suspend fun retryPending(id: String): List<NotAddedMember>
    suspend fun setPhoto(id: String, photoPath: String?)
    suspend fun editInfo(id: String, title: String?, description: String?)
    @Throws(IceException::class)
    suspend fun readBy(groupId: String, messageId: Long): GroupReadBy
    suspend fun setSettings(id: String, settings: GroupSettings)
    /**
     * untilMs is unsigned, so it cannot be negative.
     */
    suspend fun setMuted(id: String, untilMs: ULong)
    suspend fun leave(id: String)
    suspend fun deleteChat(id: String)
    suspend fun myMemberCap(): Int
    val changes: Flow<String>
    /** Respond to a group invite with the chosen [action]. */
    suspend fun respondInvite(id: String, action: GroupInviteAction)
    suspend fun repair(id: String): String
}
