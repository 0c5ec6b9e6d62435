/*
 * Deletes one message on this side only, by its id, then refreshes the Conversation screen state
 * the same way after success or failure. A thrown error becomes text in errorState, but only the
 * delete is guarded, so reload failures propagate to the caller.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.groups.GroupPerson

/**
 * Delete a message only on this side, report any failure, then reload.
 */
internal suspend fun deleteMessageForMeAndReload(
    core: Core,
    message: Message,
    errorState: androidx.compose.runtime.MutableState<String?>,
    isGroup: Boolean,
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
    try {
        core.client.deleteForMe(message.id)
    } catch (t: Throwable) {
        errorState.value = describeError(t)
    }
    // This is reached even when the delete threw, so the message list reflects what the client
    // holds now. The reload leaves errorState as it is.
    reloadConversationScreen(
        isGroup, core, key, groupState, target, messagesState, peopleState,
        peer, convState, callLogState, loadedState,
    )
}
