package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.groups.GroupRowItem

/** Core event stream: refresh both the 1:1 conversation list and the group row list. */
class ChatsEventCollector(
    private val scope: CoroutineScope,
    private val core: Core,
    private val chats: MutableState<List<Conversation>?>,
    private val groups: MutableState<List<GroupRowItem>>,
) : FlowCollector<IceEvent> {
    override suspend fun emit(event: IceEvent) {
        when (event) {
            // Call, presence and group-typing events don't change the lists.
            is IceEvent.Call, is IceEvent.Online, is IceEvent.Offline, is IceEvent.GroupTyping -> return
            else -> {
                // When load returns null the current list is kept, so the chats never blank on a
                // null result.
                chats.value = loadChats(scope, core) ?: chats.value
                // Groups reload after chats, and each list keeps its old value on null
                // independently of the other.
                groups.value = loadGroups(scope, core) ?: groups.value
            }
        }
    }
}
