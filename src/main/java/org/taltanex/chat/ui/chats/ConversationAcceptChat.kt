/*
 * Accepts a pending chat from the peer, then reloads the conversation screen state.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.groups.GroupPerson

internal suspend fun acceptChat(
    core: Core, peer: ByteArray, errorState: MutableState<String?>,
    isGroup: Boolean, key: String, group: MutableState<GroupDetails?>,
    target: ConversationId, messages: MutableState<List<Message>>,
    people: MutableState<Map<String, GroupPerson>>, conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>, loaded: MutableState<Boolean>,
) {
    // A failure is caught rather than thrown, so its text lands in errorState and the reload below
    // still runs.
    runCatching { core.client.accept(peer) }
        .onFailure { errorState.value = describeError(it) }
    // Runs after success and failure alike, handing every state holder of the screen to the
    // reload.
    reloadConversationScreen(isGroup, core, key, group, target, messages, people, peer, conv, callLog, loaded)
}
