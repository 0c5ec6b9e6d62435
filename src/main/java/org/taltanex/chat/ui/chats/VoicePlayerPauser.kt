package org.taltanex.chat.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi

/** Pauses the player whenever a call that has not ended is reported. */
internal class VoicePlayerPauser(private val player: VoicePlayer) : FlowCollector<CallUi?> {
    override suspend fun emit(value: CallUi?) {
        // A null value or an ended call leaves the player alone. It is never resumed here.
        if (value != null && value.phase != CallPhase.Ended) player.pause()
    }
}
