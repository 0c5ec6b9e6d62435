package org.taltanex.chat.data.groups

import kotlinx.coroutines.flow.Flow
import org.taltanex.chat.core.IceException

/**
 * Invite-by-link joining for groups.
 */
interface InviteLinksRepository {

    /**
     * Unlike setLink and resetLink, this declares IceException, so Java callers must handle it.
     */
    @Throws(IceException::class)
    suspend fun link(groupId: String): InviteLink?
    suspend fun setLink(groupId: String, on: Boolean): InviteLink?     // turn on/off
    suspend fun resetLink(groupId: String): InviteLink                // mint a fresh one

    /** Pending join requests for the group. */
    @Throws(IceException::class)
    suspend fun requests(groupId: String): List<JoinRequester>

    /**
     * Approves or declines a join request. Returns the members that could not
     * be added.
     */
    @Throws(IceException::class)
    suspend fun answer(groupId: String, accountId: String, approve: Boolean): List<NotAddedMember>

    /**
     * The result carries an AskState, which defaults to NotAsked when not set.
     */
    @Throws(IceException::class)
    suspend fun preview(url: String): LinkPreview
    @Throws(IceException::class)
    suspend fun status(url: String): AskState
    /**
     * Declared to throw IceException, so Java callers must handle it.
     */
    @Throws(IceException::class)
    suspend fun ask(url: String)

    val requestChanges: Flow<String>

    /** Is this an invite link? */
    fun isLink(text: String): Boolean
}
