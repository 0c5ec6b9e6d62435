package org.taltanex.chat.ui.chats

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Releases keep-screen-on if it was set for a recording. */
internal class KeepScreenOnDisposable(
    private val recording: Boolean,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clears the flag when this effect was created during a recording.
        if (recording) view.keepScreenOn = false
    }
}
