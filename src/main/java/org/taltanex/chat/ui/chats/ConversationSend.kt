/*
 * Reads the composer's draft, edit target and reply target before launching, so the coroutine
 * works on that snapshot. A failed edit or reply falls back to a plain send of the same text, and
 * only a failure of that fallback shows an error.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.groups.GroupPerson

/** Sends the composer text: edits if in edit mode, else a reply or a plain message. */
internal fun send(
    scope: CoroutineScope,
    draft: MutableState<String>, editing: MutableState<Message?>,
    replyTo: MutableState<Message?>, core: Core, target: ConversationId,
    errorState: MutableState<String?>, isGroup: Boolean, key: String,
    group: MutableState<GroupDetails?>, messages: MutableState<List<Message>>,
    people: MutableState<Map<String, GroupPerson>>, peer: ByteArray,
    conv: MutableState<Conversation?>, callLog: MutableState<List<CallLogEntry>>,
    loaded: MutableState<Boolean>,
) {
    val text = draft.value
    // A blank or whitespace-only draft sends nothing and leaves the composer untouched.
    if (text.isBlank()) return
    val edit = editing.value
    val reply = replyTo.value
    scope.launch {
        if (edit != null) {
            // If the edit fails, the text goes out as a new message; any error shown then comes
            // from that send, not from the edit.
            runCatching { core.client.editMessage(edit.id, text) }
                .recoverCatching { core.client.sendTextTo(target, text) }
                .onFailure { errorState.value = describeError(it) }
        } else {
            if (reply != null) {
                // A failed reply is retried without the reply id, so the text still arrives, just
                // unquoted.
                runCatching { core.client.sendTextTo(target, text, reply.id) }
                    .recoverCatching { core.client.sendTextTo(target, text) }
                    .onFailure { errorState.value = describeError(it) }
            } else {
                runCatching { core.client.sendTextTo(target, text) }
                    .onFailure { errorState.value = describeError(it) }
            }
        }
        // Runs after success or failure alike; composer parts still holding what was sent are
        // reset before the reload.
        if (draft.value == text) draft.value = ""
        if (editing.value == edit) editing.value = null
        if (replyTo.value == reply) replyTo.value = null
        reloadConversationScreen(isGroup, core, key, group, target, messages, people, peer, conv, callLog, loaded)
    }
}
