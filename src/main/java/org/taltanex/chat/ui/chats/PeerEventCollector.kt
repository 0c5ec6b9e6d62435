/*
 * Reacts to core events for one peer: when a message, identity or profile event names this peer,
 * it reloads the contact, timer and media states. It then takes the timer from the reloaded
 * contact, keeping the old value if none is loaded. Other events are ignored.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.data.Core

internal class PeerEventCollector(
    private val peer: ByteArray,
    private val scope: CoroutineScope,
    private val core: Core,
    private val contactState: MutableState<Conversation?>,
    private val timerState: MutableState<UInt>,
    private val mediaState: MutableState<List<Attachment>>,
) : FlowCollector<IceEvent> {
    override suspend fun emit(value: IceEvent) {
        val eventPeer = when (value) {
            is IceEvent.NewMessage -> value.peer
            is IceEvent.MessageUpdated -> value.peer
            is IceEvent.MessageExpired -> value.peer
            is IceEvent.IdentityChanged -> value.peer
            is IceEvent.ProfileUpdated -> value.peer
            else -> null
        }
        // contentEquals compares bytes rather than array identity; unlisted events yield null and
        // fail the check.
        if (eventPeer?.contentEquals(peer) == true) {
            load(scope, core, peer, contactState, timerState, mediaState)
            val c = contactState.value
            timerState.value = c?.expireTimer ?: timerState.value
        }
    }
}
