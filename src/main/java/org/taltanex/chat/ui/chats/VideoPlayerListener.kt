package org.taltanex.chat.ui.chats

import androidx.compose.runtime.State
import androidx.media3.common.Player

/** Invokes the latest ended callback when playback reaches the end. */
private class VideoPlayerListener(private val ended: State<() -> Unit>) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // The callback is read from ended at the moment playback ends, so a callback replaced
        // after registration is still the one run.
        if (playbackState == Player.STATE_ENDED) ended.value.invoke()
    }
}
