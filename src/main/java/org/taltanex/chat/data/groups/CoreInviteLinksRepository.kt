/*
 * Adapts the core client's group invite-link calls to the app's models. The app passes group and
 * account ids as hex strings, which are decoded with unhex before each client call; ids in the
 * results are re-encoded with hex. Link records are copied into InviteLink, join requests are
 * paired with profiles, and core status values are converted with toApp. requestChanges turns the
 * core event stream into ids of groups whose join requests changed.
 */
package org.taltanex.chat.data.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.isGroupLink
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.unhex

/**
 * [InviteLinksRepository] backed by [IceClient]; maps the core's group-link records onto the
 * app-side models.
 */
class CoreInviteLinksRepository(private val core: Core) : InviteLinksRepository {

    /**
     * mapNotNull drops every event that is not GroupJoinRequests, so collectors receive only hex
     * group ids.
     */
    override val requestChanges: Flow<String> = core.events.mapNotNull { event ->
        (event as? IceEvent.GroupJoinRequests)?.groupId?.hex()
    }

    /**
     * This getter re-reads core.client on each access instead of caching it, so every call uses
     * whichever client core holds at that moment.
     */
    private val client: IceClient get() = core.client

    override suspend fun link(groupId: String): InviteLink? =
        client.groupInviteLink(groupId.unhex())?.let { InviteLink(it.url, it.webUrl) }

    override suspend fun setLink(groupId: String, on: Boolean): InviteLink? =
        client.setGroupInviteLink(groupId.unhex(), on)?.let { InviteLink(it.url, it.webUrl) }

    override suspend fun resetLink(groupId: String): InviteLink =
        client.resetGroupInviteLink(groupId.unhex()).let { InviteLink(it.url, it.webUrl) }

    override suspend fun requests(groupId: String): List<JoinRequester> {
        val raw = client.groupJoinRequests(groupId.unhex())
        // Returns early so no profile lookup is made when there are no requests.
        if (raw.isEmpty()) return emptyList()
        // profile lookup is best-effort; requesters are still listed when it fails
        val profiles = runCatching { client.profiles(raw.map { it.accountId }) }.getOrDefault(emptyList())
        return raw.map { r ->
            val prof = profiles.firstOrNull { it.accountId.contentEquals(r.accountId) }
            JoinRequester(
                accountId = r.accountId.hex(),
                username = prof?.name,
                displayName = prof?.displayName,
                avatarPath = prof?.avatarPath,
                receivedAt = r.receivedAt.toLong(),
            )
        }
    }

    override suspend fun answer(groupId: String, accountId: String, approve: Boolean): List<NotAddedMember> =
        with(core.groups as CoreGroupsRepository) {
            client.answerJoinRequest(groupId.unhex(), accountId.unhex(), approve).map { it.toApp() }
        }

    override suspend fun preview(url: String): LinkPreview {
        val p = client.previewGroupLink(url)
        return LinkPreview(
            title = p.title,
            memberCount = p.memberCount.toInt(),
            photoPath = p.photoPath,
            status = p.status.toApp(),
            groupId = p.groupId?.hex(),
        )
    }

    override suspend fun ask(url: String) {
        client.requestToJoinGroup(url)
    }

    override suspend fun status(url: String): AskState = client.joinRequestStatus(url).toApp()

    override fun isLink(text: String): Boolean = isGroupLink(text)
}
