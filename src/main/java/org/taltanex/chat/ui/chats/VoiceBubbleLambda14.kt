/*
 * Captures every argument of one VoiceBubbleContent call, including the waveform levels, playback
 * progress, optional seek position and the play, seek and stop callbacks, so the call can be
 * repeated later with a given Composer and Int.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

private class VoiceBubbleLambda14(
    private val levels: FloatArray,
    private val progress: Float,
    private val sent: Boolean,
    private val durationText: String,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val showSpeed: Boolean,
    private val fromMe: Boolean,
    private val expanded: Boolean,
    private val seek: Float?,
    private val onPlay: () -> Unit,
    private val onSeek: (Float) -> Unit,
    private val onStop: () -> Unit,
    private val center: Int,
    private val contents: Int,
    private val force: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p0: Composer, p1: Int) {
        // Values are passed by position, so any reorder of VoiceBubbleContent's parameters must be
        // mirrored here.
        VoiceBubbleContent(
            levels,
            progress,
            sent,
            durationText,
            modifier,
            enabled,
            showSpeed,
            fromMe,
            expanded,
            seek,
            onPlay,
            onSeek,
            onStop,
            center,
            contents,
            force,
            p0,
            p1
        )
    }
}
