/*
 * Bundles the eleven values that reloadConversationScreen takes so a caller can start a reload
 * through one suspend load() call. The state holders are shared references, so the same objects
 * reach every reload.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.groups.GroupPerson

/**
 * Holds constructor values as-is; peer is a ByteArray reference, so changes to that array reach
 * later loads.
 */
internal class ConversationLoader(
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
) {
    /**
     * Passes the fields in the order reloadConversationScreen takes them, and suspends until that
     * call returns.
     */
    suspend fun load() = reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
}
