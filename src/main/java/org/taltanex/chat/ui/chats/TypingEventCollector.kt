/*
 * Filters core IceEvents down to the ones that concern the open conversation and updates its
 * Compose state. Peer events are matched on peer, and group events are matched when isGroup is set
 * and their groupId equals peer. Typing events toggle typingState. Message, identity, profile and
 * group changes rerun reloadConversationScreen. Online reloads for any peer. GroupTyping keeps a
 * map from account hex to start time. All other events are ignored.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.groups.GroupPerson
import org.taltanex.chat.ui.hex

/** Reacts to core events for the open conversation: typing state and reloads. */
internal class TypingEventCollector(
    val peer: ByteArray,
    val isGroup: Boolean,
    val typingState: MutableState<Boolean>,
    val core: Core,
    val key: String,
    val groupState: MutableState<org.taltanex.chat.data.groups.GroupDetails?>,
    val target: ConversationId,
    val messagesState: MutableState<List<Message>>,
    val peopleState: MutableState<Map<String, GroupPerson>>,
    val convState: MutableState<Conversation?>,
    val callLogState: MutableState<List<CallLogEntry>>,
    val loadedState: MutableState<Boolean>,
    val groupTypingState: MutableState<Map<String, Long>>,
) : FlowCollector<IceEvent> {
    override suspend fun emit(value: IceEvent) {
        // ByteArray == compares identity, so every peer or group match uses contentEquals.
        when (value) {
            is IceEvent.Typing -> if (value.peer.contentEquals(peer)) typingState.value = value.started
            is IceEvent.NewMessage -> if (value.peer.contentEquals(peer)) {
                // A message from the peer ends its typing indicator. The indicator is cleared
                // before the reload suspends, so it drops even while the reload is still running.
                typingState.value = false
                reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            }
            is IceEvent.MessageUpdated,
            is IceEvent.MessageExpired,
            is IceEvent.IdentityChanged -> if (when (value) {
                    // Changes to this peer's messages or identity repaint the
                    // open chat.
                    is IceEvent.MessageUpdated -> value.peer
                    is IceEvent.MessageExpired -> value.peer
                    is IceEvent.IdentityChanged -> value.peer
                    else -> null
                }?.contentEquals(peer) == true) {
                // Reached only when the extracted peer equals this peer byte for byte. A null from
                // the inner when fails the == true check.
                reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            }
            is IceEvent.ProfileUpdated -> if (value.peer.contentEquals(peer)) reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.Online -> reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.GroupMessage -> if (isGroup && value.groupId.contentEquals(peer)) reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.GroupMessageUpdated -> if (isGroup && value.groupId.contentEquals(peer)) reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.GroupMessageExpired -> if (isGroup && value.groupId.contentEquals(peer)) reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.GroupUpdated -> if (isGroup && value.groupId.contentEquals(peer)) reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.GroupRemoved -> if (isGroup && value.groupId.contentEquals(peer)) reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.GroupMoved -> if (isGroup && value.groupId.contentEquals(peer)) reloadConversationScreen(isGroup, core, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState)
            is IceEvent.GroupTyping -> if (isGroup && value.groupId.contentEquals(peer)) {
                // A hex string key gives one map entry per account, which raw ByteArray keys would
                // not.
                val who = value.account.hex()
                val now = groupTypingState.value
                // A new map is assigned so the MutableState sees a changed value. For example,
                // {"ab"=1000} plus a start from "cd" at 2000 becomes {"ab"=1000,"cd"=2000}, and a
                // stop from "ab" then leaves {"cd"=2000}. A repeated start overwrites the time,
                // and a stop for an absent key changes nothing.
                groupTypingState.value = if (value.started) now + (who to System.currentTimeMillis()) else now - who
            }
            else -> {}
        }
    }
}
