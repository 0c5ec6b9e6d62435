/*
 * Refreshes the Conversation screen state in a fixed order: group details, up to 500 messages,
 * member display names for groups, the peer's contact record and the call log. Each value is
 * written as soon as it is fetched. loadedState becomes true only after every later call succeeds,
 * because only the group lookup is guarded.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.groups.GroupPerson
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.unhex

/**
 * Reload the state the Conversation screen renders: group and conversation
 * metadata, messages, the people lookup (group only) and the call log.
 */
internal suspend fun reloadConversationScreen(
    isGroup: Boolean,
    core: Core,
    key: String,
    groupState: androidx.compose.runtime.MutableState<GroupDetails?>,
    target: ConversationId,
    messagesState: androidx.compose.runtime.MutableState<List<Message>>,
    peopleState: androidx.compose.runtime.MutableState<Map<String, GroupPerson>>,
    peer: ByteArray,
    convState: androidx.compose.runtime.MutableState<Conversation?>,
    callLogState: androidx.compose.runtime.MutableState<List<CallLogEntry>>,
    loadedState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A failed lookup keeps the previous group details instead of clearing them.
    runCatching { groupState.value = core.groups.group(key) }
    messagesState.value = core.client.conversationMessages(target, 500u)
    if (isGroup) {
        // Asks only for people already in the map. The keys stay the same and no one is added.
        val agg = core.client.profiles(peopleState.value.keys.map { it.unhex() }).associateBy { it.accountId.hex() }
        peopleState.value = peopleState.value.mapValues { (pk, gp) ->
            val resolved = agg[pk.lowercase()]?.let { p -> p.displayName ?: p.name?.let { "@$it" } }
            if (resolved != null) {
                gp.copy(name = resolved)
            } else gp
        }
    }
    convState.value = core.client.contact(peer)
    callLogState.value = core.calls.log(target)
        .sortedByDescending { it.startedAt.toLong() }
    loadedState.value = true
}
