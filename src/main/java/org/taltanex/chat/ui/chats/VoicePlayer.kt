package org.taltanex.chat.ui.chats

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.AttachmentState
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.core.Message
import org.taltanex.chat.ui.core

/**
 * The app's single voice-clip player: one clip at a time shared across all bubbles,
 * a seek bar, a cycled 1x/1.5x/2x speed, and a proximity sensor (hold the phone to
 * your ear) that flips playback to the earpiece — voice-call audio routing + a
 * proximity wake-lock.
 */
@OptIn(UnstableApi::class)
class VoicePlayer(
    context: Context,
    private val client: IceClient?,
    private val scope: CoroutineScope,
) {
    private val ctx = context.applicationContext
    private val am = ctx.getSystemService(AudioManager::class.java)!!
    private val sensors = ctx.getSystemService(SensorManager::class.java)
    private val proximitySensor = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val power = ctx.getSystemService(PowerManager::class.java)

    private val exo = ExoPlayer.Builder(ctx)
        .setAudioAttributes(MEDIA, /* handleAudioFocus = */ true)
        .setHandleAudioBecomingNoisy(true)
        .build()

    /** attachment id of the clip loaded in the player (null = idle). */
    var current by mutableStateOf<Long?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var positionMs by mutableLongStateOf(0L)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set
    var speed by mutableFloatStateOf(1f)
        private set

    /** Auto-advance: play the next unplayed incoming voice note down-chat. */
    var messages: List<Message> = emptyList()
    var autoNext = true

    /** called with the attachment id whenever a clip plays to its end. */
    var onFinished: ((Long) -> Unit)? = null

    // proximity → earpiece: holding the phone to the ear switches audio to the
    // earpiece without touching the screen. [earpiece] tracks our own switch, so
    // it is reset only when we changed it.
    private var earpiece = false
    private var listening = false
    private var wakeLock: PowerManager.WakeLock? = null
    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val sensor = proximitySensor ?: return
            val value = event.values.firstOrNull()
            // Sensors often report only a near value and a far value equal to maximumRange, so the
            // cap keeps far readings out; e.g. maximumRange 5 reports far as 5, which is not below
            // 5, and near as 0.
            val near = value != null && value < min(sensor.maximumRange, 5f)
            if (near != earpiece && !headsetConnected()) {
                setEarpiece(near)
                // rewind the second missed while the phone was raised to the ear
                if (near) exo.seekTo((exo.currentPosition - 1000).coerceAtLeast(0))
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    init {
        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                updateProximity()
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Keeps the known duration when the player reports TIME_UNSET.
                if (state == Player.STATE_READY) exo.duration.takeIf { it != C.TIME_UNSET }
                    ?.let { durationMs = it }
                if (state == Player.STATE_ENDED) finished()
            }
            override fun onPlayerError(error: PlaybackException) {
                // no error UI — just reset the player to idle
                stop()
            }
        })
    }

    fun toggle(a: Attachment, outgoing: Boolean) {
        if (current == a.id) {
            if (exo.isPlaying) exo.pause()
            else {
                if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0)
                exo.play()
            }
        } else play(a, outgoing)
    }

    fun play(a: Attachment, outgoing: Boolean, fraction: Float? = null) {
        // Plays nothing if the file has not been downloaded or was removed.
        val path = a.localPath?.takeIf { File(it).exists() } ?: return
        play(a.id, path, a.durationMs.toLong(), fraction)
        // Must follow the raw play(), which resets currentIncoming to false.
        currentIncoming = !outgoing
        // mark an incoming voice note played on its first listen
        if (!outgoing && a.playedAt == null && client != null) scope.launch { runCatching { client.markVoicePlayed(a.id) } }
    }

    private var currentIncoming = false

    /** Raw form: plays a file by attachment id and path. */
    fun play(id: Long, path: String, knownDurationMs: Long, fraction: Float? = null) {
        exo.stop()
        current = id; durationMs = knownDurationMs; positionMs = 0
        currentIncoming = false
        // A new clip always starts on the normal speaker route, even if the previous one was
        // switched to the earpiece.
        setEarpiece(false)
        exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        exo.setPlaybackSpeed(speed)
        exo.prepare()
        // start at the given fraction of the clip
        if (fraction != null && knownDurationMs > 0) {
            // For example, a 30000 ms clip with fraction 0.5 starts at 15000; with no known length
            // the fraction is ignored.
            val to = (knownDurationMs * fraction.coerceIn(0f, 1f)).toLong()
            exo.seekTo(to); positionMs = to
        }
        exo.play()
    }

    /** Seeks to a fraction of the clip, loading it first if it isn't the current one. */
    fun seek(a: Attachment, outgoing: Boolean, fraction: Float) {
        if (current != a.id) {
            // not the loaded clip: load it at the fraction and play
            play(a, outgoing, fraction)
        } else {
            // Before STATE_READY reports a real duration, falls back to the attachment's stored
            // length.
            val total = if (durationMs > 0) durationMs else a.durationMs.toLong()
            val to = (total * fraction.coerceIn(0f, 1f)).toLong()
            exo.seekTo(to)
            positionMs = to
            if (!exo.isPlaying) exo.play()
        }
    }

    fun seekFraction(fraction: Float) {
        // Does nothing until a positive duration is known.
        if (durationMs <= 0) return
        val to = (durationMs * fraction.coerceIn(0f, 1f)).toLong()
        exo.seekTo(to)
        positionMs = to
    }

    fun pause() = exo.pause()
    fun resume() = exo.play()

    fun cycleSpeed() {
        // Any speed other than 1x or 1.5x returns to 1x.
        speed = when (speed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }
        exo.setPlaybackSpeed(speed)
    }

    fun stop() {
        exo.stop()
        exo.clearMediaItems()
        current = null
        playing = false
        positionMs = 0
        updateProximity()
    }

    /** Drive the seek bar from the player's current position. */
    fun tick() {
        if (current != null) positionMs = exo.currentPosition.coerceAtLeast(0)
    }

    fun release() {
        stop()
        stopProximity()
        setEarpiece(false)
        // The player is released last, after the sensor, wake-lock and audio mode are restored.
        exo.release()
    }

    private fun finished() {
        val done = current ?: return
        // Read before stop() and onFinished, because a play started from the callback resets
        // currentIncoming.
        val wasIncoming = currentIncoming
        stop()
        onFinished?.invoke(done)
        if (!autoNext || !wasIncoming) return
        // Assumes messages is in chat order; the search continues only after the finished clip,
        // and stops if that clip is no longer listed.
        val idx = messages.indexOfFirst { m -> m.attachments.any { it.id == done } }
        if (idx < 0) return
        val next = messages.drop(idx + 1)
            .firstNotNullOfOrNull { m ->
                if (m.outgoing || m.deleted || m.viewOnce) null
                else m.attachments.firstOrNull {
                    // Only downloaded, unplayed voice notes qualify; the first match in the first
                    // qualifying message is played.
                    it.voice && it.playedAt == null &&
                        it.state == AttachmentState.LOCAL && it.localPath != null
                }
            } ?: return
        play(next, outgoing = false)
    }

    private fun updateProximity() {
        // Runs on every isPlaying change, so a pause or the end of a clip drops the sensor and
        // wake-lock and returns audio to the speaker.
        if (playing && proximitySensor != null && !headsetConnected()) startProximity() else stopProximity()
    }

    private fun startProximity() {
        // Guards against registering the same listener twice while playing.
        if (!listening) {
            listening = true
            sensors?.registerListener(proximityListener, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL)
        }
        // Timed at 16 minutes, so the system releases it even if stopProximity never runs.
        if (wakeLock == null) {
            // PROXIMITY_SCREEN_OFF turns the display off while the face is near (no
            // stray UI taps, no wasted battery) — where the device supports it. Timed,
            // so the system releases it even if it is never released here.
            wakeLock = power?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
                ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ice:voice-proximity")
                ?.apply { setReferenceCounted(false); acquire(16 * 60_000L) }
        }
    }

    private fun stopProximity() {
        if (listening) {
            listening = false
            sensors?.unregisterListener(proximityListener)
        }
        // The screen stays off until the face moves away, so a cheek touch cannot land as a tap.
        wakeLock?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        wakeLock = null
        if (earpiece) setEarpiece(false) // back to the normal speaker route
    }

    private fun setEarpiece(on: Boolean) {
        // No-op when the route is unchanged, so attributes and audio mode are not reapplied on
        // every sensor event.
        if (on == earpiece) return
        earpiece = on
        // the earpiece path also needs MODE_IN_COMMUNICATION — flip the player's
        // routing together with the hardware so the two never disagree
        exo.setAudioAttributes(if (on) VOICE_CALL else MEDIA, /* handleAudioFocus = */ true)
        // AudioManager failures are ignored; earpiece and the player attributes are already
        // switched, so only the hardware route may lag.
        runCatching {
            if (on) {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    am.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                        ?.let { am.setCommunicationDevice(it) }
                else @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                am.mode = AudioManager.MODE_NORMAL
            }
        }
    }

    /**
     * A failed device query counts as no headset, which leaves the proximity switch enabled.
     */
    private fun headsetConnected(): Boolean = runCatching {
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type in HEADSETS // a headset wins over the proximity earpiece
        }
    }.getOrDefault(false)

    private companion object {
        val MEDIA = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        val VOICE_CALL = AudioAttributes.Builder()
            .setUsage(C.USAGE_VOICE_COMMUNICATION)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        val HEADSETS = buildSet {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
            // The BLE device types exist only from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_BLE_HEADSET)
                add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
            }
        }
    }
}

val LocalVoicePlayer =
    staticCompositionLocalOf<VoicePlayer?> {
        null
    }

@Composable
fun rememberVoicePlayer(
    messages: List<Message>,
    autoNext: Boolean = true,
): VoicePlayer {
    val context = LocalContext.current
    val core = core()
    val scope = rememberCoroutineScope()
    val player = remember { VoicePlayer(context, core.client, scope) }

    // remember keeps the first player, so the latest messages and autoNext are copied onto it
    // after each committed composition.
    SideEffect {
        player.messages = messages
        player.autoNext = autoNext
    }
    // Releases the player when this composition leaves.
    DisposableEffect(player) { onDispose { player.release() } }

    // Stop voice playback while a call is active.
    LaunchedEffect(player) {
        core.calls.state.collect { call ->
            if (call != null && call.phase != CallPhase.Ended) player.stop()
        }
    }
    // Poll playback progress while playing, plus one final tick after it stops.
    val playing = player.playing
    LaunchedEffect(playing) {
        // Reads the live flag each pass rather than the captured value, so polling ends as soon as
        // playback stops.
        while (player.playing) {
            player.tick()
            delay(50)
        }
        player.tick()
    }

    return player
}
