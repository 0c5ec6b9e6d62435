package org.taltanex.chat.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the ExoPlayer when the effect leaves composition. */
private class PlayerReleaseEffect(private val player: ExoPlayer) : DisposableEffectResult {
  /**
   * A released ExoPlayer can't be reused, so nothing may call it afterwards.
   */
  override fun dispose() = player.release()
}
