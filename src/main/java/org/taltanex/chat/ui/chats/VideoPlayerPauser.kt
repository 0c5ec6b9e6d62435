package org.taltanex.chat.ui.chats

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi

/** Pauses the player whenever a call that has not ended is reported. */
private class VideoPlayerPauser(private val player: ExoPlayer) : FlowCollector<CallUi?> {
    override suspend fun emit(value: CallUi?) {
        // A null value or an ended call leaves playback alone. Playback is never resumed here,
        // only paused.
        if (value != null && value.phase != CallPhase.Ended) player.pause()
    }
}
