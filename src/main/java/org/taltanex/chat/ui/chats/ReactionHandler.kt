/*
 * Bundles the screen's shared Compose states, core, coroutine scope and conversation target so
 * that a reaction chip tap can call conversationScreenReact for one message.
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
import org.taltanex.chat.ui.components.ReactionChip
import org.taltanex.chat.ui.groups.GroupPerson

internal class ReactionHandler(
    private val message: Message,
    private val scope: CoroutineScope,
    private val core: Core,
    private val errorState: MutableState<String?>,
    private val isGroup: Boolean,
    private val key: String?,
    private val groupState: MutableState<GroupDetails?>,
    private val target: ConversationId,
    private val messagesState: MutableState<List<Message>>,
    private val peopleState: MutableState<Map<String, GroupPerson>>,
    private val peer: ByteArray?,
    private val convState: MutableState<Conversation?>,
    private val callLogState: MutableState<List<CallLogEntry>>,
    private val loadedState: MutableState<Boolean>
) : (ReactionChip) -> Unit {
    /**
     * A chip the user already chose passes null as the emoji, and any other chip passes its own
     * emoji. For example, a chip with mine = true and emoji "👍" sends null, while the same chip
     * with mine = false sends "👍".
     */
    override fun invoke(r: ReactionChip) {
        conversationScreenReact(scope, core, errorState, isGroup, key, groupState, target, messagesState, peopleState, peer, convState, callLogState, loadedState, message, if (r.mine) null else r.emoji)
    }
}
