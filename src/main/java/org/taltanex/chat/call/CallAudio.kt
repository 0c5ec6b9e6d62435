package org.taltanex.chat.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Audio routing for a call — speaker / earpiece / bluetooth / wired.
 *
 * Uses the *communication* API (API 31+), where the picked [AudioDeviceInfo] is
 * set directly as the communication device. Older devices fall back to the
 * equivalent legacy flags.
 */
class CallAudio(context: Context) {
    /**
     * The application context is kept so this object never holds an Activity.
     */
    private val ctx = context.applicationContext
    private val am = ctx.getSystemService(AudioManager::class.java)!!
    private val power = ctx.getSystemService(PowerManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())

    private var focus: AudioFocusRequest? = null
    private var ringtone: Ringtone? = null
    private var vibrating = false
    private var proximity: PowerManager.WakeLock? = null
    private var ringback: ToneGenerator? = null
    private var deviceCallback: AudioDeviceCallback? = null

    private var active = false   // a call exists
    private var routing = false  // this instance owns MODE_IN_COMMUNICATION right now

    /** Fired (on the main thread) when the available route set or active route changes. */
    var onRoutesChanged: (() -> Unit)? = null

    /**
     * Marks a call as active. Unless [managed], audio is taken over right away;
     * otherwise [takeOver] is called later.
     */
    fun start(managed: Boolean, speaker: Boolean) {
        if (active) return
        active = true
        if (!managed) takeOver(speaker)
    }

    /**
     * Own the audio: request focus, enter MODE_IN_COMMUNICATION, register the route
     * listener, and apply the initial route. Idempotent.
     */
    fun takeOver(speaker: Boolean) {
        // takeOver is a no-op before start(), and a no-op on repeat calls.
        if (!active || routing) return
        // This is set before setSpeaker, because routes() and setRoute do nothing while routing is
        // false.
        routing = true
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            ).build()
        am.requestAudioFocus(req); focus = req
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) { main.post { onRoutesChanged?.invoke() } }
            override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) { main.post { onRoutesChanged?.invoke() } }
        }
        am.registerAudioDeviceCallback(callback, main)
        deviceCallback = callback
        setSpeaker(speaker)
    }

    /** Routes available for this call; empty when this instance isn't routing audio. */
    fun routes(): List<AudioRoute> {
        if (!routing) return emptyList() // not in a call → no picker
        return if (Build.VERSION.SDK_INT >= 31) {
            // Device types with no RouteKind are dropped.
            sortRoutes(am.availableCommunicationDevices.mapNotNull { it.toRoute() })
        } else {
            val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            sortRoutes(buildList {
                // This route is offered only when the device has a built-in earpiece.
                if (outs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) add(EARPIECE)
                add(SPEAKER)
                // Only the first wired device is listed, under the fixed id "wired".
                outs.firstOrNull { it.type in WIRED }?.let { add(AudioRoute("wired", RouteKind.Wired, "")) }
                outs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    ?.let { add(AudioRoute("bt", RouteKind.Bluetooth, it.productName?.toString() ?: "")) }
            })
        }
    }

    /** The route audio is currently going to, or null when not in a call. */
    fun currentRoute(): AudioRoute? = when {
        !routing -> null
        Build.VERSION.SDK_INT >= 31 -> am.communicationDevice?.toRoute()
        else -> {
            val r = routes()
            when {
                // Legacy flags are read in a fixed order: speaker, then SCO, then wired, then
                // earpiece. This matches what setRoute writes.
                am.isSpeakerphoneOn -> r.firstOrNull { it.kind == RouteKind.Speaker }
                am.isBluetoothScoOn -> r.firstOrNull { it.kind == RouteKind.Bluetooth }
                else -> r.firstOrNull { it.kind == RouteKind.Wired } ?: r.firstOrNull { it.kind == RouteKind.Earpiece }
            }
        }
    }

    /** Route audio to a specific device (earpiece / speaker / bluetooth / wired). */
    fun setRoute(r: AudioRoute) {
        if (!routing) return
        if (Build.VERSION.SDK_INT >= 31) {
            // Route ids on API 31+ are device ids from toRoute(). An id from an earlier list whose
            // device has since gone, or one of the fixed legacy ids, matches nothing, so the call
            // returns silently.
            val d = am.availableCommunicationDevices.firstOrNull { it.id.toString() == r.id } ?: return
            // Any failure to switch is swallowed, and listeners are still notified below, so they
            // re-read the route that actually applies.
            runCatching { am.setCommunicationDevice(d) }
        } else {
            val bt = r.kind == RouteKind.Bluetooth
            // SCO is stopped before the speaker flag is set, so leaving bluetooth never leaves
            // both paths on. Wired and earpiece set no flag of their own and are told apart only
            // by what is plugged in.
            if (!bt && am.isBluetoothScoOn) {
                @Suppress("DEPRECATION") am.stopBluetoothSco(); am.isBluetoothScoOn = false
            }
            am.isSpeakerphoneOn = r.kind == RouteKind.Speaker
            if (bt) {
                @Suppress("DEPRECATION") am.startBluetoothSco(); am.isBluetoothScoOn = true
            }
        }
        main.post { onRoutesChanged?.invoke() }
    }

    /** Speaker toggle — resolves to the matching output route (speaker vs non-speaker). */
    private fun setSpeaker(on: Boolean) {
        val r = routes()
        val target = if (on) r.firstOrNull { it.kind == RouteKind.Speaker }
        else r.firstOrNull { it.kind != RouteKind.Speaker }
        target?.let { setRoute(it) }
    }

    /** Hold the screen off near the ear while the call is on the earpiece (audio calls). */
    fun setProximity(on: Boolean) {
        if (on) {
            if (proximity == null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximity = power.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ice:call-proximity"
                ).apply { acquire(4 * 60 * 60 * 1000L) }
            }
        } else {
            // The timed acquire may already have expired, and releasing a lock that is no longer
            // held throws, so it is checked first.
            proximity?.takeIf { it.isHeld }?.release(); proximity = null
        }
    }

    fun stop() {
        setProximity(false)
        // The proximity lock is released before the active check, so it is freed even on a repeat
        // stop or a stop without a start.
        if (!active) return   // already stopped — no-op
        active = false
        // Only takeOver sets routing. A managed call that never took over has no focus, mode or
        // callback to undo.
        if (!routing) return  // never took audio; just clear active for the next call
        routing = false
        deviceCallback?.let { am.unregisterAudioDeviceCallback(it) }; deviceCallback = null
        if (Build.VERSION.SDK_INT >= 31) {
            runCatching { am.clearCommunicationDevice() }
        } else {
            am.isSpeakerphoneOn = false
            if (am.isBluetoothScoOn) { @Suppress("DEPRECATION") am.stopBluetoothSco(); am.isBluetoothScoOn = false }
        }
        am.mode = AudioManager.MODE_NORMAL
        focus?.let { am.abandonAudioFocusRequest(it) }; focus = null
    }

    /** Ringtone + vibration for a ringing / incoming call, honouring the ringer mode. */
    fun startRinging() {
        // Clearing first keeps a repeated start from leaving an earlier ringtone or vibration
        // running.
        stopRinging()
        val mode = am.ringerMode
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = runCatching { RingtoneManager.getRingtone(ctx, uri) }.getOrNull()?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                // Below API 28 the ringtone plays once and does not loop.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        }
        // Both normal and vibrate ringer modes vibrate. Silent mode does neither.
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            vibrator()?.let { v ->
                vibrating = true
                // Index 0 is a 0 ms initial delay. Repeat index 1 loops 800 ms on and 800 ms off
                // until cancelled.
                v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 1))
            }
        }
    }

    fun stopRinging() {
        ringtone?.stop(); ringtone = null
        // Only vibration started here is cancelled. The flag is reset whether or not it was set.
        if (vibrating) vibrator()?.cancel(); vibrating = false
    }

    private fun vibrator(): Vibrator? = if (Build.VERSION.SDK_INT >= 31)
        ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
    else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)

    /** The "ring-ring …" tone an outgoing call plays while the callee's phone rings. */
    fun startRingback() {
        if (ringback != null) return
        // The volume is 70 on the 0–100 ToneGenerator scale. If construction fails, ringback stays
        // null, so a later start can try again.
        ringback = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70) }.getOrNull()
            ?.apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
    }

    fun stopRingback() { ringback?.run { stopTone(); release() }; ringback = null }

    /** Short busy/unreachable tone for a call that isn't answerable right now. */
    fun busyTone() {
        val t = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70) }.getOrNull() ?: return
        t.startTone(ToneGenerator.TONE_SUP_BUSY, 2000)
        // Release comes 500 ms after the 2000 ms tone ends. Each call owns its own generator.
        main.postDelayed({ t.release() }, 2500)
    }

    private companion object {
        val EARPIECE = AudioRoute("earpiece", RouteKind.Earpiece, "")
        val SPEAKER = AudioRoute("speaker", RouteKind.Speaker, "")
        val WIRED = setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET)

        fun AudioDeviceInfo.toRoute(): AudioRoute? {
            val kind = when (type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> RouteKind.Earpiece
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> RouteKind.Speaker
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER ->
                    RouteKind.Bluetooth
                in WIRED -> RouteKind.Wired
                else -> return null
            }
            return AudioRoute(id.toString(), kind, productName?.toString() ?: "")
        }
    }
}
