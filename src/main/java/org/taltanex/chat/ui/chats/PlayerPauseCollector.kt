package org.taltanex.chat.ui.chats

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi

/** Pauses playback while a call is present and not ended. */
private class PlayerPauseCollector(private val player: ExoPlayer) : FlowCollector<CallUi?> {
  override suspend fun emit(value: CallUi?) {
    // A null or ended call changes nothing; this only pauses, never resumes playback.
    if (value != null && value.phase != CallPhase.Ended) player.pause()
  }
}
