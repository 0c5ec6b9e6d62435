/*
 * Draws the voice-recording parts of the composer, all driven by one VoiceRecordState. MicButton
 * passes its touches to awaitVoiceGesture, along with the lock and cancel distances it works out
 * in pixels. HoldingHint replaces the text field while the mic is held, and LockedRecordingBar
 * shows once the recording is locked. Its buttons call cancel, togglePause and send on the state.
 * The two hint composables share the private Hint chip. The tooltip hides itself by clearing the
 * state's flag after a delay.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.theme.Ice

/**
 * The composer's mic: press and hold records (see [awaitVoiceGesture]); sliding left across
 * 40% of the composer cancels, sliding up locks.
 */
@Composable
internal fun MicButton(rec: VoiceRecordState, mic: MicPermission, composerWidth: Int) {
    val haptics = LocalHapticFeedback.current
    // The lock distance is a fixed 80 dp. At a density of 2.75 that is 220 px.
    val lockPx = with(LocalDensity.current) { 80.dp.toPx() }
    // Cancel needs 40% of the composer width but never less than the lock distance. A 1000 px
    // composer gives 400 px, while a 300 px one gives 120 px, raised to the lock distance.
    // rememberUpdatedState lets the running gesture read a new width without restarting.
    val cancelPx = rememberUpdatedState((composerWidth * 0.4f).coerceAtLeast(lockPx))
    // pointerInput restarts its gesture loop when rec or mic changes. The button turns to the
    // danger colour while recording.
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(if (rec.recording) Ice.danger else Ice.accent)
            .pointerInput(rec, mic) { awaitEachGesture { awaitVoiceGesture(mic, rec, haptics, lockPx, cancelPx) } }
            .semantics { contentDescription = "Record voice message" },
        contentAlignment = Alignment.Center,
    ) { IceIcon(IceIcons.mic, size = 18.dp, tint = Ice.onAccent) }
}

/** In place of the field while the mic is held: the clock and the slide hints. */
@Composable
internal fun RowScope.HoldingHint(rec: VoiceRecordState) {
    Row(
        Modifier.weight(1f).height(44.dp).clip(CircleShape).background(Ice.surface).border(1.dp, Ice.line, CircleShape)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A small recording dot next to the clock.
        Box(Modifier.size(8.dp).clip(CircleShape).background(Ice.danger))
        Text(voiceClock(rec.elapsedMs), color = Ice.text, fontSize = 13.sp)
        // Once the upward lift passes 0.3, the hint changes from cancel to lock.
        Text(
            if (rec.lift > 0.3f) "↑ Release to lock" else "‹ Slide to cancel",
            Modifier.weight(1f), color = Ice.dim, fontSize = 12.sp, maxLines = 1,
        )
    }
}

/** The locked recording: live levels and clock, with delete, pause / resume, view-once and send. */
@Composable
internal fun LockedRecordingBar(rec: VoiceRecordState) {
    val accent = Ice.accent
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Ice.surface)
            .border(1.dp, Ice.line, RoundedCornerShape(22.dp)).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Delete drops the recording through cancel rather than sending it.
        RoundIconButton(VoiceIcons.trash, "Delete recording", { rec.cancel() }, tint = Ice.danger)
        // Pause and resume are disabled once the recording has hit its limit.
        RoundIconButton(
            if (rec.paused) VoiceIcons.play else VoiceIcons.pause,
            if (rec.paused) "Resume recording" else "Pause recording",
            { rec.togglePause() },
            enabled = !rec.atLimit,
        )
        Text(voiceClock(rec.elapsedMs), color = Ice.text, fontSize = 13.sp)
        Canvas(Modifier.weight(1f).height(28.dp)) {
            // Bars as wide as a sent note's; the recorder keeps fewer levels than that, so they all fit.
            val slot = size.width / VOICE_BARS
            rec.levels.forEachIndexed { i, level ->
                val h = (size.height * level.coerceIn(MIN_DRAWN_BAR, 1f))
                drawRoundRect(
                    accent, Offset(i * slot, (size.height - h) / 2f), Size(slot * 0.6f, h), CornerRadius(slot * 0.3f),
                )
            }
        }
        // The view-once toggle shows only when the state allows it.
        if (rec.allowViewOnce) ViewOnceToggle(rec.viewOnce, { rec.viewOnce = it }, size = 36.dp)
        RoundIconButton(IceIcons.send, "Send voice message", { rec.send() }, filled = true)
    }
}

/** A quick tap on the mic explains the gesture for a moment. */
@Composable
internal fun HoldToRecordTooltip(rec: VoiceRecordState) {
    // The effect restarts each time the flag changes. When it turns true it waits 2 s and then
    // clears it. A tap that clears it sooner cancels the wait, and the restart with false does
    // nothing.
    LaunchedEffect(rec.tooltip) {
        if (rec.tooltip) { delay(2_000); rec.tooltip = false }
    }
    // Tapping the tooltip closes it early.
    if (rec.tooltip) Hint("Hold to record, release to send") { rec.tooltip = false }
}

/** A one-time pointer to the mic for someone who has never sent a voice message. */
@Composable
internal fun VoiceCoachMark(shown: Boolean, onDismiss: () -> Unit) {
    // Whether to show this, and what dismissing it stores, are up to the caller.
    if (shown) Hint("New: hold the mic to record a voice message", onDismiss)
}

@Composable
private fun Hint(text: String, onDismiss: () -> Unit) {
    // The hint chip is aligned to the end, towards the mic, and sits 8 dp above the composer. A
    // tap anywhere on it calls onDismiss.
    Box(Modifier.fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.CenterEnd) {
        Text(
            text,
            Modifier.clip(CircleShape).background(Ice.card).border(1.dp, Ice.accent.copy(alpha = 0.5f), CircleShape)
                .clickable(role = Role.Button, onClick = onDismiss).padding(horizontal = 12.dp, vertical = 6.dp),
            color = Ice.text, fontSize = 12.sp,
        )
    }
}
