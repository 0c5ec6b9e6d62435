package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One held-in voice recording, from press to send.
 *
 * It owns the mechanics, not the gestures: starting and stopping the recorder, the millisecond
 * ticker, the rolling level history the preview reads, the 15-minute cap, and view-once. Lock,
 * pause and send are plain calls on this object.
 *
 * [onStart] runs before the holding phase is entered; [onSend] receives the finished take;
 * [toast] surfaces the few transient reasons a hold might not take.
 */
@Stable
class VoiceRecordState(
    private val recorder: VoiceRecorder,
    private val scope: CoroutineScope,
    private val toast: (String) -> Unit,
) {
    var onStart: () -> Unit = {}

    /** Receives the finished take and whether it was marked view-once. */
    var onSend: (draft: VoiceDraft, viewOnce: Boolean) -> Unit = { draft, _ -> draft.discard() }

    var phase by mutableStateOf(RecordPhase.Idle)
        private set

    val recording get() = phase != RecordPhase.Idle

    var paused by mutableStateOf(false)
        private set

    var elapsedMs by mutableLongStateOf(0L)
        private set

    var atLimit by mutableStateOf(false)
        private set

    /** Whether the view-once toggle is on for the recording in progress. */
    var viewOnce by mutableStateOf(false)

    /** Whether the view-once toggle may be turned on at all. */
    var allowViewOnce by mutableStateOf(true)

    /** Horizontal drag offset. */
    var slide by mutableFloatStateOf(0f)

    /** Vertical drag offset. */
    var lift by mutableFloatStateOf(0f)

    /** Whether the hold tooltip is shown. */
    var tooltip by mutableStateOf(false)

    val levels = mutableStateListOf<Float>()

    private var ticker: Job? = null

    /** Start a hold. Returns false when the microphone couldn't be opened. */
    fun begin(): Boolean {
        // A second press while a take is in progress keeps that take and reports success instead
        // of restarting it.
        if (recording) return true
        if (!recorder.start()) {
            toast("Couldn't start the microphone.")
            return false
        }
        // This runs only once the microphone has opened, so a failed start never triggers it.
        onStart()
        phase = RecordPhase.Holding
        paused = false
        atLimit = false
        viewOnce = false
        slide = 0f
        lift = 0f
        elapsedMs = 0L
        levels.clear()
        tooltip = false

        // Only one ticker may update this state, so any earlier one is cancelled first.
        ticker?.cancel()
        ticker = scope.launch {
            if (!isActive) return@launch
            delay(TICK_MS)
            // The recorder drops its MediaRecorder on stop or cancel, which also ends this loop.
            while (recorder.active) {
                if (!recorder.paused) {
                    levels.add(recorder.sample())
                    // This keeps only the newest 40 readings; at 50 ms a tick that is about two
                    // seconds of preview.
                    if (levels.size > LIVE_BARS) levels.removeRange(0, levels.size - LIVE_BARS)
                }
                // The time is read from the recorder, so time spent paused is left out.
                elapsedMs = recorder.elapsedMs()
                // The atLimit check makes the cap fire once: 15 × 60,000 = 900,000 ms.
                if (elapsedMs >= MAX_MS && !atLimit) {
                    // Reaching the cap pauses rather than discarding.
                    recorder.pause()
                    paused = true
                    atLimit = true
                    phase = RecordPhase.Locked
                    toast("Voice messages can be up to 15 minutes.")
                }
                if (!isActive) break
                delay(TICK_MS)
            }
        }
        return true
    }

    /** Moves a held recording into the locked phase. */
    fun lock() {
        if (phase == RecordPhase.Holding) phase = RecordPhase.Locked
    }

    /** Pause or resume. No-op when not recording or at the cap. */
    fun togglePause() {
        // A take stopped by the cap cannot be resumed.
        if (!recording || atLimit) return
        if (recorder.paused) recorder.resume() else recorder.pause()
        // This copies the recorder's flag, because a pause or resume that fails leaves it
        // unchanged.
        paused = recorder.paused
    }

    fun cancel() {
        ticker?.cancel()
        recorder.cancel()
        reset()
    }

    /** Send whatever has been captured. Below one second delivers nothing, which is a toast. */
    fun send() {
        if (!recording) return
        ticker?.cancel()
        // Read before reset(), which clears viewOnce.
        val sendViewOnce = viewOnce
        val draft = recorder.stop()
        // The state returns to idle before the outcome is known, so every branch below leaves the
        // UI idle.
        reset()
        when {
            draft == null -> toast("Couldn't record that. Try again.")
            draft.durationMs < MIN_MS -> {
                draft.discard()
                toast("Hold longer to record.")
            }
            else -> onSend(draft, sendViewOnce)
        }
    }

    /** Pauses a live take; a held one becomes locked. */
    fun interrupt() {
        if (!recording) return
        // This pause can fail; paused then stays false, but the phase still becomes locked.
        recorder.pause()
        paused = recorder.paused
        if (phase == RecordPhase.Holding) {
            slide = 0f
            lift = 0f
            phase = RecordPhase.Locked
        }
    }

    /**
     * elapsedMs and tooltip are left as they were; begin() zeroes them.
     */
    private fun reset() {
        phase = RecordPhase.Idle
        paused = false
        atLimit = false
        viewOnce = false
        slide = 0f
        lift = 0f
        levels.clear()
    }

    private companion object {
        /** Ticker interval. */
        const val TICK_MS = 50L

        /** The longest level history kept for the preview. */
        const val LIVE_BARS = 40

        /** Fifteen minutes. */
        const val MAX_MS = 15 * 60_000L

        /** A recording shorter than this isn't kept. */
        const val MIN_MS = 1_000L
    }
}
