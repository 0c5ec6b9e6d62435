/*
 * Answers a group invite with the given action and then reloads the conversation screen state.
 * Only a successful answer other than Join leaves the screen; a failure sets the error text
 * instead.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.data.groups.GroupInviteAction
import org.taltanex.chat.ui.groups.GroupPerson

internal suspend fun respondInvite(
    core: Core, key: String, action: GroupInviteAction, onBack: () -> Unit,
    errorState: MutableState<String?>, isGroup: Boolean,
    group: MutableState<GroupDetails?>, target: ConversationId,
    messages: MutableState<List<Message>>, people: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray, conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>, loaded: MutableState<Boolean>,
) {
    runCatching { core.groups.respondInvite(key, action) }
        .onSuccess { if (action != GroupInviteAction.Join) onBack() }
        .onFailure { errorState.value = describeError(it) }
    // Runs on every path, even after onBack, so after a Join the open screen picks up the new
    // group state.
    reloadConversationScreen(isGroup, core, key, group, target, messages, people, peer, conv, callLog, loaded)
}
