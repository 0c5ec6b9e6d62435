/*
 * Adapts reloadConversationScreen to a FlowCollector<Unit>, so every emission of a Unit flow
 * starts one full reload of the conversation screen with the values captured at construction.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.groups.GroupPerson

internal class ReloadCollector(
    val isGroup: Boolean,
    val core: Core,
    val key: String,
    val groupState: MutableState<org.taltanex.chat.data.groups.GroupDetails?>,
    val target: ConversationId,
    val messagesState: MutableState<List<Message>>,
    val peopleState: MutableState<Map<String, GroupPerson>>,
    val peer: ByteArray,
    val convState: MutableState<Conversation?>,
    val callLogState: MutableState<List<CallLogEntry>>,
    val loadedState: MutableState<Boolean>,
) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing and is ignored. Flow collection calls emit one at a time, so
     * a later signal waits until this reload returns.
     */
    override suspend fun emit(value: Unit) {
        reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
    }
}
