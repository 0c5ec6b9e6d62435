/*
 * Mutes the group named by key until the given time, turns any thrown error into text in
 * errorState, then reloads the Conversation screen state. The same key is used to set the mute and
 * to look up the group during the reload. isGroup is passed only to the reload.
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
 * Set the group's mute state until the given time, report any failure, then reload.
 */
internal suspend fun setMutedAndReload(
    core: Core,
    key: String,
    until: ULong,
    errorState: androidx.compose.runtime.MutableState<String?>,
    isGroup: Boolean,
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
        core.groups.setMuted(key, until)
    } catch (t: Throwable) {
        errorState.value = describeError(t)
    }
    // The reload runs even if setMuted threw, so the group details show whatever mute state is
    // stored now. errorState is not cleared.
    reloadConversationScreen(
        isGroup, core, key, groupState, target, messagesState, peopleState,
        peer, convState, callLogState, loadedState,
    )
}
