/*
 * Listens to the core's event stream for one chat and, when the identity of this chat's peer
 * changes, calls loadContact with the shared contact, safety and error states so the screen picks
 * up the reloaded values.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.SafetyNumber
import org.taltanex.chat.data.Core

/** Collects core events, reloading the contact and safety number whenever this chat's peer identity changes. */
internal class IdentityChangeCollector(
    private val peer: ByteArray,
    private val scope: CoroutineScope,
    private val core: Core,
    private val contact: MutableState<Conversation?>,
    private val safety: MutableState<SafetyNumber?>,
    private val loadError: MutableState<String?>,
) : FlowCollector<IceEvent> {
    override suspend fun emit(value: IceEvent) {
        // ByteArray equality compares references, so contentEquals is needed to match key bytes;
        // other event types and other peers are ignored.
        if (value is IceEvent.IdentityChanged && value.peer.contentEquals(peer)) {
            loadContact(scope, core, peer, contact, safety, loadError)
        }
    }
}
