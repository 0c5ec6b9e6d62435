/*
 * When its effect is disposed, detaches the playback listener from the video player, then releases
 * the player.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class VideoPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
