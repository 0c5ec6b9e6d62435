/*
 * Releases the voice player when its disposable effect is disposed.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.DisposableEffectResult

private class VoicePlayerDisposable(private val player: VoicePlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
