package org.taltanex.chat.data.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * In-memory [InviteLinksRepository]. Tests seed [links], [waiting] and [previews];
 * the [emit] helper drives [requestChanges].
 */
class FakeInviteLinksRepository : InviteLinksRepository {

    /** groupId → current link. Mutated by [setLink]/[resetLink]. */
    val links: MutableMap<String, InviteLink> = mutableMapOf()

    /** groupId → pending requesters, for [requests]. */
    val waiting: MutableMap<String, MutableList<JoinRequester>> = mutableMapOf()

    /** Every answer() call recorded, as (groupId, accountId, approved). */
    val answers = mutableListOf<Triple<String, String, Boolean>>()

    /** url → preview returned by [preview]. */
    var previews: MutableMap<String, LinkPreview> = mutableMapOf()

    /** Every url [ask] was called with. */
    val asked = mutableListOf<String>()

    /**
     * One-shot failure: the next call that runs check() throws this and clears it, so only that
     * one call fails.
     */
    var failWith: Throwable? = null

    /**
     * With a collector, tryEmit returns false once 16 values wait unread. With no collector, the
     * value is dropped.
     */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val requestChanges: Flow<String> = _changes

    private var linkCounter = 0

    private fun check() { failWith?.let { failWith = null; throw it } }

    /**
     * Each call makes a distinct link: the third call yields link3/key3 in both URLs.
     */
    private fun fresh(): InviteLink {
        linkCounter++
        val linkId = "link$linkCounter"
        val key = "key$linkCounter"
        val appUrl = "icechat://group?l=$linkId&k=$key&v=1"
        return InviteLink(appUrl, "https://chat.example/g/#l=$linkId&k=$key&v=1")
    }

    override suspend fun link(groupId: String): InviteLink? {
        check()
        return links[groupId]
    }

    override suspend fun setLink(groupId: String, on: Boolean): InviteLink? {
        check()
        // Turning the link on keeps an existing one. Turning it off also drops pending requests.
        return if (on) links.getOrPut(groupId) { fresh() }
        else { links.remove(groupId); waiting.remove(groupId); null }
    }

    override suspend fun resetLink(groupId: String): InviteLink {
        check()
        waiting.remove(groupId) // pending requests are dropped along with the old link
        return fresh().also { links[groupId] = it }
    }

    override suspend fun requests(groupId: String): List<JoinRequester> {
        check()
        return waiting[groupId].orEmpty().toList()
    }

    override suspend fun answer(groupId: String, accountId: String, approve: Boolean): List<NotAddedMember> {
        check()
        answers += Triple(groupId, accountId, approve)
        // Either answer only removes the requester from waiting; nobody is added.
        waiting[groupId]?.removeAll { it.accountId == accountId }
        return emptyList()
    }

    override suspend fun preview(url: String): LinkPreview {
        check()
        return previews[url] ?: throw NoSuchElementException("no link")
    }

    override suspend fun ask(url: String) {
        check()
        asked += url
        // Only a seeded preview turns Pending. An unknown url is still recorded in asked.
        previews[url]?.let { previews[url] = it.copy(status = AskState.Pending) }
    }

    override suspend fun status(url: String): AskState {
        check()
        return previews[url]?.status ?: AskState.NotAsked
    }

    /** Pushes [groupId] onto [requestChanges]. */
    fun emit(groupId: String) = _changes.tryEmit(groupId)

    /**
     * This does not call check(), so failWith never affects it.
     */
    override fun isLink(text: String): Boolean {
        val t = text.trim()
        return t.startsWith("icechat://group?") || t.contains("/g/#")
    }
}
