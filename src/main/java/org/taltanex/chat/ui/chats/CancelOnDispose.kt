package org.taltanex.chat.ui.chats

import androidx.compose.runtime.DisposableEffectResult

/** Leaving composition cancels any recording in progress. */
internal class CancelOnDispose(
    private val state: VoiceRecordState,
) : DisposableEffectResult {
    /**
     * Called on every disposal, even when nothing is recording.
     */
    override fun dispose() = state.cancel()
}
