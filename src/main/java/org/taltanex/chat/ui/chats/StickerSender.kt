/*
 * Adapts sendSticker to a plain (StickerDef) -> Unit callback: the constructor captures the
 * coroutine scope, core, target conversation and the screen's mutable state holders, and each
 * invocation hands all of them, with the chosen sticker last, to sendSticker.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.components.StickerDef
import org.taltanex.chat.ui.groups.GroupPerson

/**
 * Sends a sticker, forwarding the captured screen state to sendSticker.
 */
internal class StickerSender(
    private val scope: CoroutineScope,
    private val replyTo: MutableState<Message?>,
    private val core: Core?,
    private val target: ConversationId,
    private val error: MutableState<String?>,
    private val isGroup: Boolean,
    private val key: String,
    private val group: MutableState<GroupDetails?>,
    private val messages: MutableState<List<Message>>,
    private val people: MutableState<Map<String, GroupPerson>>,
    private val peer: ByteArray,
    private val conv: MutableState<Conversation?>,
    private val callLog: MutableState<List<CallLogEntry>>,
    private val loaded: MutableState<Boolean>,
) : (StickerDef) -> Unit {
    /**
     * Every call passes the same captured MutableState holders rather than their current values,
     * so sendSticker receives the screen's live state objects.
     */
    override fun invoke(s: StickerDef) {
        // Arguments are positional, so their order must match sendSticker's parameter list, with
        // the sticker last.
        sendSticker(
            scope, replyTo, core, target, error, isGroup, key,
            this.group, messages, people, peer, conv, callLog, loaded, s
        )
    }
}
