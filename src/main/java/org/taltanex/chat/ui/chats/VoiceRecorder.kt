package org.taltanex.chat.ui.chats

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.io.File
import java.util.ArrayList
import java.util.UUID

/**
 * Captures one voice message to a cache file, and owns the recorder's mechanics.
 *
 * Opus in an `.ogg` container on API 29+, AAC in `.m4a` everywhere else.
 */
class VoiceRecorder(context: Context) {

    /**
     * This keeps the application context, not a possibly shorter-lived one.
     */
    private val ctx = context.applicationContext

    private var recorder: MediaRecorder? = null
    private var dir: File? = null
    private var file: File? = null
    private var contentType = ""
    private var fileName = ""
    private val levels = ArrayList<Float>()

    /** Elapsed-time accounting that survives pause/resume. */
    private var accumulated = 0L
    private var resumedAt = 0L

    var paused = false
        private set

    val active: Boolean get() = recorder != null

    /** Opens the microphone and starts writing. Returns false if the recorder couldn't be started. */
    fun start(): Boolean {
        // Any take still in progress is discarded, and its directory deleted, before a new one
        // opens.
        cancel()
        // Each take gets its own directory, so discarding a take is a single recursive delete.
        val takeDir = File(ctx.cacheDir, "voice/${UUID.randomUUID()}").apply { mkdirs() }
        val asOpus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val name = if (asOpus) "voice-${System.currentTimeMillis()}.ogg"
        else "voice-${System.currentTimeMillis()}.m4a"
        val take = File(takeDir, name)

        // The Context constructor exists from API 31; older levels use the deprecated no-arg one.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(ctx)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            if (asOpus) {
                mr.setOutputFormat(MediaRecorder.OutputFormat.OGG)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                mr.setAudioSamplingRate(48_000)
            } else {
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mr.setAudioSamplingRate(44_100)
            }
            mr.setAudioChannels(1)
            mr.setAudioEncodingBitRate(32_000)
            mr.setOutputFile(take.path)
            mr.prepare()
            mr.start()

            // These fields are set only after start() succeeds, so after a failure active stays
            // false.
            recorder = mr
            dir = takeDir
            file = take
            contentType = if (asOpus) "audio/ogg; codecs=opus" else "audio/mp4"
            fileName = name
            levels.clear()
            accumulated = 0L
            resumedAt = SystemClock.elapsedRealtime()
            paused = false
            true
        } catch (_: Exception) {
            // On any setup failure the recorder is released and the empty directory removed.
            runCatching { mr.release() }
            takeDir.deleteRecursively()
            false
        }
    }

    fun elapsedMs(): Long {
        // While paused the running part is 0. For example, 3 s recorded, paused 2 s, then 1 s more
        // gives 3,000 + 1,000 = 4,000 ms.
        val running = if (recorder != null && !paused) SystemClock.elapsedRealtime() - resumedAt else 0L
        return accumulated + running
    }

    /**
     * One amplitude reading, also accumulated for the waveform of the finished take.
     * `getMaxAmplitude` resets on read, so this is the only place it is called from.
     */
    fun sample(): Float {
        val mr = recorder ?: return 0f
        if (paused) return 0f
        val raw = runCatching { mr.maxAmplitude }.getOrDefault(0)
        val level = amplitudeLevel(raw)
        levels.add(level)
        return level
    }

    fun pause() {
        val mr = recorder ?: return
        if (paused) return
        // The time is added only if the platform pause succeeded, so the paused flag never
        // disagrees with the accounting.
        if (runCatching { mr.pause() }.isSuccess) {
            accumulated += SystemClock.elapsedRealtime() - resumedAt
            paused = true
        }
    }

    fun resume() {
        val mr = recorder ?: return
        if (!paused) return
        if (runCatching { mr.resume() }.isSuccess) {
            resumedAt = SystemClock.elapsedRealtime()
            paused = false
        }
    }

    /** Finishes the take. Returns null if nothing was captured. */
    fun stop(): VoiceDraft? {
        val mr = recorder ?: return null
        // Read before recorder is cleared, since elapsedMs() counts running time only while a
        // recorder exists.
        val elapsed = elapsedMs()
        // stop() can throw when nothing was captured, so it is caught; release still runs.
        val wrote = runCatching { mr.stop() }.isSuccess
        runCatching { mr.release() }
        recorder = null
        val takeDir = dir
        val take = file
        // The draft now owns the directory; clearing it keeps a later cancel() from deleting the
        // sent file.
        dir = null
        file = null
        // A missing or zero-length file counts as no take and is deleted.
        if (!wrote || takeDir == null || take == null || !take.exists() || take.length() == 0L) {
            takeDir?.deleteRecursively()
            return null
        }
        return VoiceDraft(take, takeDir, contentType, fileName, elapsed, downsampleWaveform(levels))
    }

    /** Discards the take and its directory. */
    fun cancel() {
        recorder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder = null
        paused = false
        dir?.deleteRecursively()
        dir = null
        file = null
    }
}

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
