/*
 * Collects the event stream and reloads the shared contact list on every event except calls,
 * online, offline and typing, which return early.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.data.Core

internal class ContactsTabCollector(
    private val scope: CoroutineScope,
    private val core: Core,
    private val contacts: MutableState<List<Conversation>>,
) : FlowCollector<IceEvent> {
    override suspend fun emit(value: IceEvent) {
        when (value) {
            is IceEvent.Call,
            is IceEvent.Online,
            is IceEvent.Offline,
            is IceEvent.Typing,
            -> return
            else -> {}
        }
        // If loadContacts returns null, the previous list is kept rather than cleared.
        contacts.value = loadContacts(scope, core) ?: contacts.value
    }
}
