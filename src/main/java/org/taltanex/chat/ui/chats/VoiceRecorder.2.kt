package org.taltanex.chat.ui.chats

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * One press-and-hold: a quick tap only shows the tooltip; a held press calls
 * [VoiceRecordState.begin], sliding left cancels, sliding up locks, and releasing sends.
 * Without mic permission the press only requests it.
 */
suspend fun AwaitPointerEventScope.awaitVoiceGesture(
    mic: MicPermission,
    state: VoiceRecordState,
    haptics: HapticFeedback,
    lockPx: Float,
    currentCancel: State<Float>,
) {
    val down = awaitFirstDown()
    // claim the press for the recording gesture
    down.consume()

    if (!mic.granted) {
        mic.request()
        return
    }

    // Wait up to 180 ms for every pointer to lift. A timeout yields null, which counts as a held
    // press.
    val releasedInFirstMoment = withTimeoutOrNull(180) {
        var event = awaitPointerEvent()
        while (event.changes.any { it.pressed }) event = awaitPointerEvent()
        true
    } == true
    // a quick tap only shows the tooltip; a held press starts recording
    if (releasedInFirstMoment) {
        state.tooltip = true
        return
    }
    // If begin refuses, the gesture ends without haptics or tracking.
    if (!state.begin()) return

    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    val start = down.position
    while (true) {
        val event = awaitPointerEvent()
        // Falls back to any pointer when the original one is absent. An event with no changes ends
        // the gesture.
        val change = event.changes.firstOrNull { it.id == down.id }
            ?: event.changes.firstOrNull()
            ?: return
        // Once cancelled or locked, the gesture only waits for release and never sends.
        if (state.phase != RecordPhase.Holding) {
            if (!change.pressed) return
            continue
        }
        if (!change.pressed) {
            state.send()
            return
        }
        change.consume()
        val dx = change.position.x - start.x
        val dy = change.position.y - start.y
        // Each is the fraction of its threshold travelled. Rightward or downward movement clamps
        // to 0.
        state.slide = (-dx / currentCancel.value).coerceIn(0f, 1f)
        state.lift = (-dy / lockPx).coerceIn(0f, 1f)
        // Cancel is checked first, so it wins when both reach 1 in the same event.
        if (state.slide >= 1f) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            state.cancel()
        } else if (state.lift >= 1f) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            state.lock()
        }
    }
}
