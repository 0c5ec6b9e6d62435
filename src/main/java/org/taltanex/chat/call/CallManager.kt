package org.taltanex.chat.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.CallOutcome
import org.taltanex.chat.core.CallSignal
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.HangupReason
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.IceException
import org.taltanex.chat.core.callVerificationCode
import org.taltanex.chat.core.decodeCallMessage
import org.taltanex.chat.core.encodeCallAnswer
import org.taltanex.chat.core.encodeCallBusy
import org.taltanex.chat.core.encodeCallHangup
import org.taltanex.chat.core.encodeCallOffer
import org.taltanex.chat.core.encodeIceCandidates
import org.taltanex.chat.notify.Foreground
import org.taltanex.chat.ui.settings.AppPrefs
import org.taltanex.chat.ui.title
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Runs the one call at a time: signaling over [IceClient], media over WebRTC, and audio routing
 * through the system's Telecom or [CallAudio].
 *
 * The session is held here rather than in a screen, so a call outlives whatever is showing it.
 */
class CallManager(
    private val context: Context,
    private val client: IceClient,
) {

    private var factory: PeerConnectionFactory? = null
    internal var session: Session? = null

    /**
     * Everything runs on the main thread, so Session fields need no locking. The `sdp` mutex only
     * orders suspending exchanges. SupervisorJob keeps one failed job from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audio = CallAudio(context)
    private val telecom = TelecomCalls(context, scope)

    private val _state = MutableStateFlow<CallUi?>(null)

    /** The call on screen, or null when there is none. */
    val state: StateFlow<CallUi?> = _state

    private val _localVideo = MutableStateFlow<VideoTrack?>(null)

    /** The track to render our own camera with, or null when it is off. */
    val localVideo: StateFlow<VideoTrack?> = _localVideo

    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)

    /** The track to render the other person with, or null before they turn their camera on. */
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo

    /**
     * `tryEmit` never suspends. With no collector the event is dropped, since nothing is replayed.
     */
    private val _showIncoming = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    /** Requests that the incoming call be brought on screen. */
    val showIncoming: SharedFlow<Unit> = _showIncoming

    /** The WebRTC graphics context, shared with the video views. */
    val eglBase: EglBase by lazy { EglBase.create() }

    private val prefs: AppPrefs
        get() = AppPrefs.of(context)

    init {
        // Keeps the route picker current when audio outputs come and go during a call.
        audio.onRoutesChanged = {
            session?.let { refreshFallbackRoutes(it) }
        }
    }

    private val _frontCamera = MutableStateFlow(true)

    /** True while the front camera is the one capturing. Drives which way to mirror our own view. */
    val frontCamera: StateFlow<Boolean> = _frontCamera

    private val _historyChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    /** Emits whenever a call is recorded, so an open history screen knows to reload. */
    val historyChanged: SharedFlow<Unit> = _historyChanged

    /**
     * Handles call signals; other events are ignored. The work is launched on [scope], so the
     * caller is not held up.
     */
    fun onEvent(event: IceEvent) {
        if (event is IceEvent.Call) {
            decodeCallMessage(event.message)?.let { sig -> scope.launch { onSignal(event.peer, event.deviceNo, sig) } }
        }
    }

    /** True for a call from one of our own devices rather than from the other party. */
    private fun isMe(peer: ByteArray): Boolean {
        // With no account loaded, no peer is taken as us.
        val me = client.account()?.accountId ?: return false
        return peer.contentEquals(me)
    }

    private fun current(callId: ULong): Session? = session?.takeIf { it.callId == callId }

    private suspend fun onSignal(peer: ByteArray, device: UShort, signal: CallSignal) {
        val fromMe = isMe(peer)
        when (signal) {
            is CallSignal.Offer -> if (!fromMe) onOffer(peer, device, signal)

            is CallSignal.Answer -> {
                val s = current(signal.callId) ?: return
                // A second answer can come back from a device we called. Only the first one
                // takes, and only from the person we dialed.
                if (!s.outgoing || s.answered || !s.peer.contentEquals(peer)) return

                // Set before the answer is applied, because `setRemote` suspends and a second
                // answer arriving meanwhile must already be turned away.
                s.answered = true
                s.remoteDevice = device
                s.timeout?.cancel()
                audio.stopRingback()
                s.telecom?.active()
                update(s) { it.copy(phase = CallPhase.Connecting) }

                try {
                    s.pc?.setRemote(SessionDescription(SessionDescription.Type.ANSWER, signal.sdp))
                    s.remoteDescSet = true
                    drainRemoteCandidates(s)
                } catch (t: Throwable) {
                    end(s, "Call failed", HangupReason.NORMAL, CallOutcome.FAILED)
                }
            }

            is CallSignal.Ice -> {
                val s = current(signal.callId) ?: return
                // Until the answer names a device, candidates from any of the peer's devices are
                // collected; after that only the answering device counts.
                if (!s.peer.contentEquals(peer) || (s.remoteDevice != null && s.remoteDevice != device)) return
                s.remoteCandidates.addAll(signal.candidates)
                // Candidates that arrive before the remote description are kept and applied once
                // it is set.
                if (s.remoteDescSet) drainRemoteCandidates(s)
            }

            is CallSignal.Hangup -> {
                val s = current(signal.callId) ?: return

                // One of our own devices answered or declined a call that is ringing here too.
                if (fromMe) {
                    // Another of our devices only settles a call still ringing here. No hangup is
                    // sent back.
                    if (!s.outgoing && phase(s) == CallPhase.Incoming) {
                        val elsewhere = signal.reason == HangupReason.ACCEPTED_ELSEWHERE
                        end(
                            s,
                            if (elsewhere) "Answered on another device" else "Declined",
                            hangup = null,
                            outcome = if (elsewhere) CallOutcome.ANSWERED_ELSEWHERE else CallOutcome.DECLINED,
                        )
                    }
                    return
                }

                if (!s.peer.contentEquals(peer)) return
                if (s.remoteDevice != null && s.remoteDevice != device) return

                // Someone called, there was no answer, and now they have given up.
                val missed = !s.outgoing && phase(s) == CallPhase.Incoming
                val declined = signal.reason == HangupReason.DECLINED

                end(
                    s,
                    when {
                        declined -> "Declined"
                        missed -> "Missed call"
                        else -> "Call ended"
                    },
                    // They hung up, so echoing goodbye back is noise.
                    hangup = null,
                    outcome = when {
                        declined -> CallOutcome.DECLINED
                        // An incoming call they ended is MISSED and an outgoing one FAILED. `end`
                        // logs either as ANSWERED if it had connected.
                        s.outgoing.not() -> CallOutcome.MISSED
                        else -> CallOutcome.FAILED
                    },
                    record = true,
                    byThem = true,
                )
            }

            is CallSignal.Busy -> {
                val s = current(signal.callId) ?: return
                if (!s.outgoing || s.answered || !s.peer.contentEquals(peer)) return
                audio.busyTone()
                end(s, "Busy", hangup = null, outcome = CallOutcome.BUSY)
            }

            // Only the device that took the call may renegotiate, and only once it is answered.
            is CallSignal.Renegotiate -> {
                val s = current(signal.callId) ?: return
                // Accepted only after the call is answered, and only from the device that answered
                // it.
                if (fromMe || !s.peer.contentEquals(peer) || s.remoteDevice != device || !s.answered) return
                s.peerRenegotiates = true
                if (signal.answer) onReanswer(s, signal) else onReoffer(s, signal)
            }
        }
    }

    /** A call we did not start is arriving. */
    private suspend fun onOffer(peer: ByteArray, device: UShort, offer: CallSignal.Offer) {
        val existing = session
        if (existing != null) {
            // The same offer delivered twice is ignored.
            if (existing.callId == offer.callId) return

            // Two devices that each dialled the other must not pick up two conversations. The
            // lower call ID is the one everybody keeps, so the answer is the same on every device.
            val outgoingToPeer = existing.outgoing && !existing.answered && existing.peer.contentEquals(peer)
            if (outgoingToPeer) {
                // Our own call is dropped for theirs, keeping video if either side asked for it.
                if (offer.callId < existing.callId) {
                    val kept = existing.video
                    end(existing, null, HangupReason.NORMAL, CallOutcome.CANCELLED, record = false)
                    // The crossed call is answered at once and keeps video if either side wanted
                    // it.
                    startIncoming(peer, device, offer.copy(video = offer.video || kept), autoAccept = true)
                }
                // Otherwise the call we started stands. The other party's device, seeing the same,
                // does the same, so both ends drop to the one choice.
                return
            }

            // Already on another call: tell the caller we are busy and log it as missed.
            send(peer, encodeCallBusy(offer.callId))
            // The call already running is left untouched.
            recordCallLog(
                peer = peer,
                callId = offer.callId,
                video = offer.video,
                outgoing = false,
                startedAt = System.currentTimeMillis(),
                durationSecs = 0u,
                outcome = CallOutcome.MISSED,
            )
            return
        }

        startIncoming(peer, device, offer, autoAccept = false)
    }

    /**
     * The caller's name and picture come from our own contacts rather than from the call. A caller
     * we do not know is shown as an unknown caller.
     */
    private suspend fun startIncoming(peer: ByteArray, device: UShort, offer: CallSignal.Offer, autoAccept: Boolean) {
        val s = Session(offer.callId, peer, offer.video, outgoing = false)
        s.remoteDevice = device
        s.remoteOffer = offer.sdp
        // Held as the session before the contact lookup suspends, so an offer arriving during the
        // lookup is treated as busy or crossed rather than as a second call.
        session = s

        val contact = runCatching { client.contact(peer) }.getOrNull()

        // The call may have ended while the contact was looked up.
        if (session != s) return

        // Callers outside the accepted contacts are always relayed when answered.
        s.stranger = !(contact?.accepted ?: false)

        _state.value = CallUi(
            callId = offer.callId,
            peer = peer,
            name = contact?.title() ?: "Unknown caller",
            photo = contact?.avatarPath,
            video = offer.video,
            outgoing = false,
            phase = CallPhase.Incoming,
            cameraOn = offer.video,
            remoteVideo = offer.video,
            stranger = s.stranger,
        )

        // The call is registered with the system before it is shown or answered.
        addToTelecom(s, _state.value!!.name, incoming = true)

        // Crossed calls are answered straight away.
        if (autoAccept) return accept()

        if (RingPolicy.shouldRing(context)) audio.startRinging()

        if (Foreground.visible) {
            _showIncoming.tryEmit(Unit)
        } else {
            CallNotifications.showIncoming(context, _state.value!!)
        }

        // Fires only if this call is still ringing; answering or ending it cancels this first.
        s.timeout = scope.launch { missedCallTimeout(s) }
    }

    /** The calls with the person of [target], for the conversation's call rows. Group chats have none. */
    fun log(target: ConversationId): List<CallLogEntry> = when (target) {
        is ConversationId.Peer -> client.callLog(target.accountId, LOG_LIMIT)
        is ConversationId.Group -> emptyList()
    }

    /** Shows the incoming-call notification once the app goes to the background. */
    fun onAppHidden() {
        val s = _state.value ?: return
        if (s.phase == CallPhase.Incoming) CallNotifications.showIncoming(context, s)
    }


    // -- Telecom --------------------------------------------------------------------------------

    /**
     * Registers the call with the system. If the system gives up on it, the call goes on with
     * this app holding the audio.
     */
    private fun addToTelecom(s: Session, name: String, incoming: Boolean) {
        s.telecom = telecom.add(name, incoming, s.video, object : TelecomCalls.Listener {
            override fun onRoutes(routes: List<AudioRoute>, current: AudioRoute?) {
                // Ignored when the system no longer holds the call, or never did; our own routing
                // supplies the routes then.
                if (session != s || s.telecom?.failed != false) return
                update(s) { it.copy(routes = sortRoutes(routes), route = current) }

                // A video call is moved to the route that suits video once, when the first route
                // arrives; after that the user's choice stands.
                if (!s.routedForVideo && current != null && _state.value?.video == true) {
                    s.routedForVideo = true
                    routeForVideo(routes, current)?.let(::selectRoute)
                }

                applyProximity(s)
            }

            override fun onMuted(muted: Boolean) {
                if (session != s) return
                s.audioTrack?.setEnabled(!muted)
                update(s) { it.copy(muted = muted) }
            }

            override fun onAnswer() {
                // Only a call still ringing can be answered from the system UI.
                if (session != s || phase(s) != CallPhase.Incoming) return
                // Without microphone permission the call is shown instead of answered.
                if (!hasMicrophone()) {
                    _state.value?.let { CallNotifications.showIncoming(context, it) }
                    return
                }
                accept(fromSystem = true)
            }

            override fun onDisconnect() {
                if (session != s) return
                // Dismissing a call that is ringing declines it.
                if (!s.outgoing && phase(s) == CallPhase.Incoming) decline() else hangup()
            }

            override fun onFailed() {
                if (session != s) return
                // With this cleared, `refreshFallbackRoutes` and `startAudio` use our own routing
                // from now on.
                s.telecom = null

                // The system no longer holds the call, so this app takes over the audio for a call
                // that is past ringing and not yet over.
                if (_state.value?.phase.let { it != null && it != CallPhase.Incoming && it != CallPhase.Ended }) {
                    audio.takeOver(_state.value?.video == true)
                    refreshFallbackRoutes(s)
                }
            }
        })
    }

    /** Refreshes the route picker from our own audio routing when the system is not holding the call. */
    private fun refreshFallbackRoutes(s: Session) {
        // Only applies while the system is not holding the call.
        if (session != s || s.telecom != null) return
        update(s) { it.copy(routes = audio.routes(), route = audio.currentRoute()) }
        applyProximity(s)
    }

    /** Whether the app may record audio. */
    private fun hasMicrophone(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** Starts the audio, through the system if it holds the call and through us if not. */
    private fun startAudio(s: Session, speaker: Boolean) {
        audio.start(s.telecom != null, speaker)
        if (s.telecom == null) refreshFallbackRoutes(s)
        applyProximity(s)
    }

    /**
     * Arms the proximity sensor for an audio call on the earpiece (or with no route known yet)
     * once it is past ringing.
     */
    private fun applyProximity(s: Session) {
        val ui = _state.value ?: return
        if (session != s) return
        // The proximity sensor is armed only for an audio call past ringing, on the earpiece or
        // before any route is known.
        val wantsEar = ui.route?.kind == RouteKind.Earpiece || (ui.route == null && !ui.video)
        audio.setProximity(wantsEar && !ui.video && ui.phase != CallPhase.Incoming)
    }


    // -- Our calls ------------------------------------------------------------------------------

    fun startOutgoing(peer: ByteArray, video: Boolean) {
        if (session != null) return

        val s = Session(newCallId(), peer, video, outgoing = true)
        // Set synchronously, before anything suspends, so an offer from the same person arriving
        // now is seen as a crossed call.
        session = s
        _state.value = CallUi(
            callId = s.callId,
            peer = peer,
            name = "",
            photo = null,
            video = video,
            outgoing = true,
            phase = CallPhase.Calling,
            cameraOn = video,
            remoteVideo = video,
        )

        scope.launch {
            val contact = runCatching { client.contact(peer) }.getOrNull()
            val name = contact?.title() ?: "Unknown"
            update(s) { it.copy(name = name, photo = contact?.avatarPath) }

            // The call may have ended while the contact was looked up.
            if (session != s) return@launch
            addToTelecom(s, name, incoming = false)

            try {
                CallService.start(context, video)
                startAudio(s, speaker = video)

                val relay = prefs.alwaysRelayCalls.value
                val pc = createPeer(s, relayOnly = relay)
                if (session != s) {
                    release(s)
                    return@launch
                }
                addLocalMedia(s, pc)

                val offer = pc.createOfferAwait()
                pc.setLocal(offer)

                // The call may have ended while the offer was made; then nothing is sent.
                if (session != s) return@launch
                send(peer, encodeCallOffer(s.callId, video, offer.description))
                // Candidates gathered before this are only queued; the peer must have the offer or
                // answer before any candidate reaches it.
                s.signalReady = true
                flushCandidates(s)

                audio.startRingback()

                // The ring timeout for our call starts only once the offer has gone out.
                s.timeout = scope.launch { noAnswerTimeout(s) }
            } catch (e: Exception) {
                Log.w(TAG, "outgoing call failed", e)
                end(s, "Call failed", hangup = HangupReason.NORMAL, outcome = CallOutcome.FAILED)
            }
        }
    }

    fun accept() = accept(fromSystem = false)

    /**
     * @param fromSystem the call was answered from the system's call UI, which already knows. Such
     * a call starts without the camera.
     */
    private fun accept(fromSystem: Boolean) {
        val s = session ?: return
        if (s.outgoing || phase(s) != CallPhase.Incoming) return

        s.timeout?.cancel()
        audio.stopRinging()
        CallNotifications.cancelIncoming(context)
        // A call answered from the system UI starts with the camera off.
        update(s) { it.copy(phase = CallPhase.Connecting, cameraOn = s.video && !fromSystem) }

        // When the system answered the call itself it does not need telling.
        if (!fromSystem) s.telecom?.answered(s.video)

        scope.launch {
            try {
                CallService.start(context, s.video && !fromSystem)
                startAudio(s, speaker = s.video)

                // Calls from strangers are always relayed.
                val relay = prefs.alwaysRelayCalls.value || s.stranger
                val pc = createPeer(s, relayOnly = relay)
                if (session != s) {
                    release(s)
                    return@launch
                }
                addLocalMedia(s, pc, camera = s.video && !fromSystem)

                pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, s.remoteOffer ?: ""))
                // Marked before draining, so candidates that arrive after this point are applied
                // straight away instead of queued.
                s.remoteDescSet = true
                drainRemoteCandidates(s)

                val answer = pc.createAnswerAwait()
                pc.setLocal(answer)

                if (session != s) return@launch
                // Only set once our answer exists, so no renegotiation starts before it.
                s.answered = true
                send(s.peer, encodeCallAnswer(s.callId, answer.description))
                s.signalReady = true
                flushCandidates(s)
            } catch (e: Exception) {
                Log.w(TAG, "answering failed", e)
                end(s, "Call failed", hangup = HangupReason.NORMAL, outcome = CallOutcome.FAILED)
            }
        }
    }

    fun decline() {
        val s = session ?: return
        if (s.outgoing || phase(s) != CallPhase.Incoming) return
        end(s, "Declined", hangup = HangupReason.DECLINED, outcome = CallOutcome.DECLINED)
    }

    fun hangup() {
        val s = session ?: return

        // Hanging up on a call that is still ringing here is declining it.
        if (!s.outgoing && phase(s) == CallPhase.Incoming) return decline()
        // An incoming call that never connected is logged as failed; one that connected is logged
        // as answered by `end`.
        end(s, "Call ended", hangup = HangupReason.NORMAL, outcome = if (s.outgoing) CallOutcome.CANCELLED else CallOutcome.FAILED)
    }


    // -- Controls -------------------------------------------------------------------------------

    fun toggleMute() {
        val s = session ?: return
        val muted = !(_state.value?.muted ?: false)
        s.audioTrack?.setEnabled(!muted)
        update(s) { it.copy(muted = muted) }
    }

    /**
     * Moves the audio to [route]: through the system when it holds the call and takes the route,
     * otherwise through our own audio routing.
     */
    fun selectRoute(route: AudioRoute) {
        val s = session ?: return
        // Our own routing is used when the system holds no call or turns the route down.
        if (s.telecom?.route(route) == true) return
        audio.setRoute(route)
    }

    /** Switches the audio to or away from the speaker. */
    fun toggleSpeaker() {
        val s = _state.value ?: return
        toggleSpeakerTarget(s.routes, s.route)?.let { selectRoute(it) }
    }

    fun toggleCamera() = setCamera(!(_state.value?.cameraOn ?: false))

    /**
     * Turns our own camera on or off mid-call. Once the call is answered the change is
     * renegotiated with the other side.
     */
    fun setCamera(on: Boolean) {
        val s = session ?: return
        // Does nothing before the connection exists.
        val pc = s.pc ?: return
        if (on == s.cameraOn) return
        if (_state.value?.phase == CallPhase.Ended) return

        if (on) {
            // The first time, the camera is opened. After that the stopped capturer is restarted.
            if (s.videoTrack == null) {
                if (!startCamera(s)) {
                    notice(s, "Camera not available")
                    return
                }
            } else {
                // The camera was only stopped, so it can be restarted.
                runCatching { s.capturer?.startCapture(CAPTURE_W, CAPTURE_H, CAPTURE_FPS) }
                s.videoTrack?.setEnabled(true)
            }
            _localVideo.value = s.videoTrack

            CallService.start(context, true)
        } else {
            // Both the sending and the capture stop.
            s.videoTrack?.setEnabled(false)
            runCatching { s.capturer?.stopCapture() }
        }

        // Read before the update below, which recomputes `video` from `cameraOn`.
        val wasVideo = _state.value?.video == true
        s.cameraOn = on
        // Remembered for the call history.
        if (on) s.usedVideo = true
        update(s) { it.copy(cameraOn = on) }
        CallService.update(context)

        // Turning the camera on moves the audio for video; turning it off leaves the route alone.
        if (on && !wasVideo) videoStarted(s)
        applyProximity(s)

        // Before the call is answered there is nothing to renegotiate with.
        if (s.answered) scope.launch { renegotiate(s, pc) }
    }

    fun flipCamera() {
        val s = session ?: return
        (s.capturer as? CameraVideoCapturer)?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The switch result arrives off the main thread; the flow is only updated if the
                // call is still current.
                scope.launch {
                    s.frontCamera = isFrontCamera
                    if (session == s) _frontCamera.value = isFrontCamera
                }
            }

            override fun onCameraSwitchError(errorDescription: String?) {}
        })
    }

    /** Moves the audio to where a video call belongs. */
    private fun videoStarted(s: Session) {
        val ui = _state.value ?: return
        routeForVideo(ui.routes, ui.route)?.let(::selectRoute)
    }

    /** Shows a short notice under the call for a few seconds. */
    private fun notice(s: Session, text: String) {
        // A newer notice replaces the older one's timer. The timer clears the notice only if it is
        // still the same text.
        update(s) { it.copy(notice = text) }
        s.noticeJob?.cancel()
        s.noticeJob = scope.launch {
            delay(NOTICE_SHOWN_MS)
            update(s) { if (it.notice == text) it.copy(notice = null) else it }
        }
    }

    /**
     * Gives up on a re-offer the other side never answered. A peer that has never renegotiated
     * cannot take our video, so the camera is turned back off and the user is told why.
     */
    internal suspend fun unanswered(s: Session, pc: PeerConnection) {
        rollback(s, pc)

        // Only for a call that began as audio, with our camera on, to a peer never seen
        // renegotiating.
        if (!s.peerRenegotiates && !s.video && s.cameraOn) {
            s.videoTrack?.setEnabled(false)
            runCatching { s.capturer?.stopCapture() }
            s.cameraOn = false
            _localVideo.value = null
            update(s) { it.copy(cameraOn = false) }

            val name = _state.value?.name.orEmpty().ifBlank { "The other person" }
            notice(s, "$name needs to update Frozen Chat to switch to video")

            // Puts the transceiver back to receive-only; no new offer is sent for it.
            runCatching { applyVideoDirection(s, pc) }
        }
    }

    /** Drops our unanswered offer, if one is out, and stops waiting for its answer. */
    internal suspend fun rollback(s: Session, pc: PeerConnection) {
        s.renegotiateTimeout?.cancel()
        s.negotiating = false
        // A rollback is only valid while our own offer is pending. In any other state only the
        // flags are reset.
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        runCatching { pc.setLocal(SessionDescription(SessionDescription.Type.ROLLBACK, "")) }
    }

    /** A re-offer from the other side. */
    private fun onReoffer(s: Session, re: CallSignal.Renegotiate) {
        val pc = s.pc ?: return
        scope.launch { answerReoffer(s, pc, re) }
    }

    /** The other side's answer to our re-offer. */
    private fun onReanswer(s: Session, re: CallSignal.Renegotiate) {
        val pc = s.pc ?: return
        scope.launch { handleReanswer(s, pc, re) }
    }

    /** The other side's camera went on or off. */
    internal fun remoteVideo(s: Session, on: Boolean) {
        val before = _state.value ?: return
        if (before.remoteVideo == on) return
        s.remoteVideoOn = on
        if (on) s.usedVideo = true
        update(s) { it.copy(remoteVideo = on) }
        CallService.update(context)
        if (on && !before.cameraOn) {
            notice(s, "${before.name.ifBlank { "They" }} turned on their camera")
        }
        if (on && !before.video) videoStarted(s)
        applyProximity(s)
    }

    /**
     * Sends our camera on the video transceiver while it is on and only receives while it is off.
     * Without a video transceiver yet, the camera track is added when it is on.
     */
    internal fun applyVideoDirection(s: Session, pc: PeerConnection) {
        // The first video transceiver that is not stopped; any stopped ones are skipped.
        val t = pc.transceivers.firstOrNull {
            it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && !it.isStopped
        }
        if (t == null) {
            val track = s.videoTrack
            if (s.cameraOn && track != null) pc.addTrack(track, listOf("ice"))
            return
        }
        if (s.cameraOn) {
            val track = s.videoTrack
            // `false` leaves the sender without ownership of the track, so the session still
            // disposes it.
            if (track != null && t.sender.track() == null) t.sender.setTrack(track, false)
            t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        } else {
            // Receive-only stops our sending but keeps their video coming.
            t.setDirection(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        }
    }


    // -- WebRTC ---------------------------------------------------------------------------------

    private fun factory(): PeerConnectionFactory = factory ?: run {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions(),
        )
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    /** Builds the connection for [s] with the TURN server, relay-only when [relayOnly]. */
    @Throws(IceException::class)
    private suspend fun createPeer(s: Session, relayOnly: Boolean): PeerConnection {
        // Throws when credentials cannot be had; the callers catch this and end the call as
        // failed.
        val turn = client.turnCredentials()
        val servers = listOf(
            PeerConnection.IceServer.builder(turn.urls)
                .setUsername(turn.username)
                .setPassword(turn.credential)
                .createIceServer(),
        )
        val config = PeerConnection.RTCConfiguration(servers).apply {
            // Unified Plan is needed for the transceivers used in `applyVideoDirection`.
            // Max-bundle puts all media on one transport, which the fixed "0" mid in
            // `drainRemoteCandidates` relies on.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType =
                if (relayOnly) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Candidates keep coming for the whole call, so sending them goes on after the offer
            // or answer.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // The observer is bound to this session, so events after it ends are ignored.
        val pc = factory().createPeerConnection(config, Observer(s))
            ?: throw IllegalStateException("no peer connection")
        s.pc = pc
        return pc
    }

    /** Adds the microphone, and the camera when [camera] asks for it and one can be opened. */
    private fun addLocalMedia(s: Session, pc: PeerConnection, camera: Boolean = s.video) {
        val f = factory()
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        val source = f.createAudioSource(constraints)
        val track = f.createAudioTrack("audio0", source)
        s.audioSource = source
        s.audioTrack = track
        // The audio track goes in first, so audio is the first media section of our offer.
        pc.addTrack(track, listOf("ice"))

        if (camera && startCamera(s)) {
            s.cameraOn = true
            pc.addTrack(s.videoTrack!!, listOf("ice"))
        } else if (camera) {
            // The call carries on as audio only, and the screen shows the camera as off.
            update(s) { it.copy(cameraOn = false) }
        }
    }

    /** Opens the camera and starts capturing. False, with nothing left open, when it cannot. */
    private fun startCamera(s: Session): Boolean {
        val f = factory()
        val capturer = runCatching { createCamera() }.getOrNull() ?: return false
        val helper = SurfaceTextureHelper.create("ice-camera", eglBase.eglBaseContext)
        val source = f.createVideoSource(false)
        capturer.initialize(helper, context.applicationContext, source.capturerObserver)
        // On failure everything created here is disposed and no field of `s` is set.
        if (runCatching { capturer.startCapture(CAPTURE_W, CAPTURE_H, CAPTURE_FPS) }.isFailure) {
            runCatching {
                capturer.dispose()
                source.dispose()
                helper.dispose()
            }
            return false
        }
        val track = f.createVideoTrack("video0", source)
        s.capturer = capturer
        s.textureHelper = helper
        s.videoSource = source
        s.videoTrack = track
        _frontCamera.value = true
        _localVideo.value = track
        return true
    }

    /** The front camera if there is one, otherwise the first camera, otherwise null. */
    private fun createCamera(): VideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: return null
        return enumerator.createCapturer(name, null)
    }

    /** Media is flowing. */
    internal fun onConnected(s: Session) {
        s.timeout?.cancel()

        // Answered without the camera on a video call: tell the caller once.
        if (!s.outgoing && s.video && !s.cameraOn && !s.toldCameraOff) {
            s.toldCameraOff = true
            s.pc?.let { scope.launch { renegotiate(s, it) } }
        }
        audio.stopRingback()

        // The code comes from both descriptions. It is null if either is missing or if computing
        // it throws.
        val sas = runCatching {
            val local = s.pc?.localDescription?.description
            val remote = s.pc?.remoteDescription?.description
            if (local != null && remote != null) callVerificationCode(local, remote) else null
        }.getOrNull()

        // `connectedAt` and `sas` keep their first values if CONNECTED is reported again.
        update(s) {
            it.copy(
                phase = CallPhase.Connected,
                connectedAt = it.connectedAt ?: System.currentTimeMillis(),
                sas = it.sas ?: sas,
            )
        }
        CallService.update(context)

        // Only one stats loop per session; it stops once the session ends.
        if (s.statsJob?.isActive != true) {
            s.statsJob = scope.launch {
                while (isActive && session == s) {
                    val relayed = s.pc?.let { relayedPair(it) }
                    if (relayed != null) update(s) { it.copy(relayed = relayed) }
                    delay(STATS_INTERVAL_MS)
                }
            }
        }
    }

    /** Whether the selected candidate pair goes through a TURN relay; null with no pair yet. */
    private suspend fun relayedPair(pc: PeerConnection): Boolean? =
        suspendCancellableCoroutine { cont -> pc.getStats(RelayedPairStatsCallback(cont)) }

    /** Sends the gathered local candidates in batches, once the offer or answer has gone out. */
    internal suspend fun flushCandidates(s: Session) {
        if (!s.signalReady || session != s) return
        while (s.localCandidates.isNotEmpty()) {
            // Sent in batches of MAX_CANDIDATES: 45 queued candidates go out as 20, 20 and 5. A
            // batch that fails to send is logged and not queued again.
            val batch = s.localCandidates.take(MAX_CANDIDATES)
            s.localCandidates.subList(0, batch.size).clear()
            runCatching { send(s.peer, encodeIceCandidates(s.callId, batch)) }
                .onFailure { Log.w(TAG, "sending candidates failed", it) }
        }
    }

    /** Applies remote candidates that were held back until the remote description was set. */
    private fun drainRemoteCandidates(s: Session) {
        val pc = s.pc ?: return
        for (line in s.remoteCandidates) {
            // Lines may carry the "a=" attribute prefix; the end-of-candidates marker carries no
            // candidate and is skipped.
            val candidate = line.removePrefix("a=").trim()
            if (candidate.isNotEmpty() && !candidate.startsWith("end-of-candidates")) {
                // Everything is bundled on the first m-line.
                pc.addIceCandidate(IceCandidate("0", 0, candidate))
            }
        }
        // Cleared only after they have been applied, so none is added twice.
        s.remoteCandidates.clear()
    }

    /**
     * @param reason the text to show on the ended screen, or null to clear the call at once.
     * @param hangup the reason to tell the other side, or null when nothing is to be sent.
     * @param outcome what the history says.
     * @param record whether there was a call at all for the history to know about.
     */
    internal fun end(
        s: Session,
        reason: String?,
        hangup: HangupReason?,
        outcome: CallOutcome,
        record: Boolean = true,
        byThem: Boolean = false,
    ) {
        if (session != s) return
        // Cleared first, so that every coroutine or callback that checks `session == s` after this
        // point sees the call as gone. A second `end` for the same session returns at the line
        // above.
        session = null
        val endedUi = _state.value

        s.timeout?.cancel()
        s.flushJob?.cancel()
        s.statsJob?.cancel()
        s.renegotiateTimeout?.cancel()
        s.noticeJob?.cancel()

        // The system is told how the call ended, not just that it did.
        val wasAnswered = endedUi?.connectedAt != null
        // A call that connected is reported to the system as answered, whatever ended it.
        s.telecom?.disconnect(
            TelecomCalls.cause(if (wasAnswered) CallOutcome.ANSWERED else outcome, s.outgoing, byThem),
        )
        s.telecom = null
        audio.stopRinging()
        audio.stopRingback()
        CallNotifications.cancelIncoming(context)

        if (hangup != null) {
            val bytes = runCatching { encodeCallHangup(s.callId, hangup) }.getOrNull()
            // Sent in the background with failures ignored; the session is already gone, so
            // nothing depends on the send.
            if (bytes != null) scope.launch { runCatching { client.sendCall(s.peer, bytes) } }
        }

        val connectedAt = endedUi?.connectedAt
        // Whole seconds since connecting, rounded down. Connected 95 400 ms ago gives 95; a call
        // that never connected is 0.
        val seconds = if (connectedAt != null) ((System.currentTimeMillis() - connectedAt) / 1000).toUInt() else 0u

        if (record) {
            // A call that connected is logged as answered, however it ended.
            val logged = if (connectedAt != null) CallOutcome.ANSWERED else outcome

            // Logs `usedVideo`, so an audio call that had video at any point is recorded as video.
            recordCallLog(s.peer, s.callId, s.usedVideo, s.outgoing, s.startedAt, seconds, logged)

            // A missed call only gets a notification when the app is not in view.
            if (logged == CallOutcome.MISSED && !Foreground.visible && endedUi != null) {
                CallNotifications.showMissed(context, endedUi)
            }
        }

        _localVideo.value = null
        _remoteVideo.value = null
        release(s)

        audio.stop()
        CallService.stop(context)

        // With a reason the ended state stays on screen for a moment; without one it goes at once.
        if (reason == null) {
            _state.value = null
        } else {
            _state.value = endedUi?.copy(phase = CallPhase.Ended, endReason = reason, muted = false, notice = null)
            scope.launch {
                delay(ENDED_SHOWN_MS)
                // Cleared only if no other call has taken the screen since.
                if (_state.value?.callId == s.callId && _state.value?.phase == CallPhase.Ended) _state.value = null
            }
        }
    }

    private fun release(s: Session) {
        // Capture stops first, before the source it feeds is disposed. Failures are swallowed, so
        // one failed dispose does not skip the rest.
        runCatching { s.capturer?.stopCapture() }
        runCatching { s.pc?.dispose() }
        runCatching { s.capturer?.dispose() }
        runCatching { s.videoSource?.dispose() }
        runCatching { s.audioSource?.dispose() }
        runCatching { s.textureHelper?.dispose() }
        s.pc = null
    }

    private fun recordCallLog(
        peer: ByteArray,
        callId: ULong,
        video: Boolean,
        outgoing: Boolean,
        startedAt: Long,
        durationSecs: UInt,
        outcome: CallOutcome,
    ) {
        // A failed write is swallowed; `historyChanged` still fires.
        runCatching {
            client.recordCall(
                CallLogEntry(
                    id = 0,
                    peer = peer,
                    callId = callId,
                    video = video,
                    outgoing = outgoing,
                    startedAt = startedAt.toULong(),
                    durationSecs = durationSecs,
                    missed = outcome == CallOutcome.MISSED,
                    outcome = outcome,
                ),
            )
        }

        _historyChanged.tryEmit(Unit)
    }


    // -- Plumbing -------------------------------------------------------------------------------

    internal suspend fun send(peer: ByteArray, message: ByteArray) {
        client.sendCall(peer, message)
    }

    /**
     * Null once the screen belongs to another call or to none.
     */
    internal fun phase(s: Session): CallPhase? = _state.value?.takeIf { it.callId == s.callId }?.phase

    /**
     * Only a call that is still the one on screen is allowed to be written to. Several callers
     * wait before they write, and by then the call may have ended and another begun.
     */
    internal fun update(s: Session, transform: (CallUi) -> CallUi) {
        val current = _state.value ?: return
        if (session != s || current.callId != s.callId) return
        // `video` is always derived here, whatever the transform set. With cameraOn false and
        // remoteVideo true, video is true.
        _state.value = transform(current).let { it.copy(video = it.cameraOn || it.remoteVideo) }
    }

    /** A random, non-zero call ID. */
    private fun newCallId(): ULong {
        // Zero is redrawn, so an ID is never 0.
        val rng = SecureRandom()
        var id = rng.nextLong().toULong()
        while (id == 0uL) id = rng.nextLong().toULong()
        return id
    }

    /** Forwards WebRTC's events for one session to the main thread. */
    internal inner class Observer(val s: Session) : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // WebRTC calls this on its own thread. The hop to the main thread, plus the session
            // check, drops candidates from a call that has ended.
            scope.launch { handleIceCandidate(this@Observer, candidate) }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            scope.launch { handleConnectionChange(this@Observer, newState) }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit

        override fun onTrack(transceiver: RtpTransceiver) {
            // Only video needs handing on; a null or audio track is ignored.
            val track = transceiver.receiver.track()

            // Audio plays without help; a video track has to be handed to the view.
            if (track is VideoTrack) {
                scope.launch {
                    if (session != s) return@launch
                    _remoteVideo.value = track
                    remoteVideo(s, true)
                }
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

        override fun onAddStream(stream: MediaStream) = Unit

        override fun onRemoveStream(stream: MediaStream) = Unit

        override fun onDataChannel(channel: DataChannel) = Unit

        override fun onRenegotiationNeeded() = Unit

        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
    }

    /**
     * Everything about one call in progress. Replaced rather than reset: an `end` that was queued
     * behind a timeout must not be able to finish a call that arrived while it waited.
     */
    internal class Session(
        val callId: ULong,
        val peer: ByteArray,
        val video: Boolean,
        val outgoing: Boolean,
    ) {
        /**
         * Taken when the session is made, so the history start includes the ringing time.
         */
        val startedAt = System.currentTimeMillis()

        // Whether video was ever used, for the call history.
        var usedVideo = video

        /**
         * Stays false until a camera has actually started.
         */
        var cameraOn = false

        // Whether the other side's camera is on.
        var remoteVideoOn = video

        /** Serialises offers and answers on the connection. */
        val sdp = Mutex()
        var pc: PeerConnection? = null
        var capturer: VideoCapturer? = null
        var textureHelper: SurfaceTextureHelper? = null
        var videoSource: VideoSource? = null
        var videoTrack: VideoTrack? = null
        var audioSource: AudioSource? = null
        var audioTrack: AudioTrack? = null
        var frontCamera = true
        var telecom: TelecomCalls.TelecomCall? = null

        /** Whether the audio has already been moved for video once. */
        var routedForVideo = false

        var remoteOffer: String? = null
        var remoteDevice: UShort? = null

        /** True while a re-offer of ours is out and unanswered. */
        var negotiating = false

        /** A renegotiation asked for while another was in flight, to run once it is answered. */
        var negotiatePending = false
        /** Gives up on a re-offer of ours that is not answered in time. */
        var renegotiateTimeout: Job? = null
        /** Whether the other device has ever renegotiated, and so can. */
        var peerRenegotiates = false
        /** The transient notice under the call. */
        var noticeJob: Job? = null
        /** Whether we have renegotiated once to tell the caller our camera stayed off. */
        var toldCameraOff = false

        /** Whether the caller is outside our accepted contacts. */
        var stranger = false

        /** Local candidates not yet sent. */
        val localCandidates = ArrayList<String>()

        /** Remote candidates that arrived before the remote description did. Held until then. */
        val remoteCandidates = ArrayList<String>()
        var flushJob: Job? = null

        var answered = false
        var signalReady = false
        var remoteDescSet = false
        var timeout: Job? = null
        var statsJob: Job? = null
    }

    companion object {
        /** How long a call rings before it counts as missed. */
        const val RING_TIMEOUT_MS = 45_000L

        /** Most calls one conversation shows. */
        private const val LOG_LIMIT = 100u

        /** How long a notice stays on screen. */
        private const val NOTICE_SHOWN_MS = 4_000L

        /** How long a just-ended call stays on the Ended screen before it is removed. */
        private const val ENDED_SHOWN_MS = 1_500L

        /** How often the connection path is checked. */
        private const val STATS_INTERVAL_MS = 3_000L

        /** Most candidates sent in one message. */
        private const val MAX_CANDIDATES = 20

        private const val CAPTURE_W = 1280

        private const val CAPTURE_H = 720

        private const val CAPTURE_FPS = 30

        private const val TAG = "IceCall"
    }
}
