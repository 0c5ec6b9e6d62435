// Stand-in for WebRTC (org.webrtc), for running on the JVM here: the served library is Android
// native code that cannot load on the JVM. Only the members the app calls.
//
// No media and no network: offers and answers are SDP text built from the transceivers (one
// m=audio / m=video section each, with its direction), setting a description stores it and moves
// the signaling state, and once both descriptions are set and the state is stable the connection
// reports CHECKING/CONNECTING and then CONNECTED. Two connections in one process thus connect as
// soon as their offer and answer have been carried across by the app's own signaling. Every
// callback comes from one "signaling" thread, as with the real library.
package org.webrtc

import java.security.SecureRandom

class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) = Unit
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
        fun onTrack(transceiver: RtpTransceiver) = Unit
    }

    private val lock = Any()
    private val all = ArrayList<RtpTransceiver>()
    private var state = SignalingState.STABLE
    private var stableLocal: SessionDescription? = null
    private var stableRemote: SessionDescription? = null
    private var gathered = false
    private var connected = false
    private var remoteCandidateType = "host"
    private var version = 1

    private val random = SecureRandom()
    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private val ufrag = hex(4, "")
    private val fingerprint = hex(32, ":")

    var localDescription: SessionDescription? = null
        private set

    var remoteDescription: SessionDescription? = null
        private set

    val transceivers: List<RtpTransceiver> get() = synchronized(lock) { ArrayList(all) }

    fun signalingState(): SignalingState = synchronized(lock) { state }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = synchronized(lock) {
        // An unused transceiver of the same kind (one a remote offer made) is taken before a new one.
        val t = all.firstOrNull { it.mediaType == track.mediaType && !it.isStopped && it.sender.track() == null }
            ?: RtpTransceiver(track.mediaType, RtpTransceiver.RtpTransceiverDirection.SEND_RECV).also { all.add(it) }
        t.sender.setTrack(track, false)
        if (!t.direction.sends) t.setDirection(RtpTransceiver.RtpTransceiverDirection.of(true, t.direction.receives))
        t.sender
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(lock) {
        if (remoteDescription == null) return false
        // Only the candidate's type is kept, for the remote-candidate stats. No connectivity check
        // runs on it, as it would in WebRTC.
        Regex(" typ (\\w+)").find(candidate.sdp)?.let { remoteCandidateType = it.groupValues[1] }
        true
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signaling {
        val sdp = synchronized(lock) {
            all.forEachIndexed { i, t -> if (t.mid == null) t.mid = "$i" }
            describe(all.filter { !it.isStopped }.map { Section(it.mediaType, it.mid!!, it.direction) })
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = signaling {
        val sdp = synchronized(lock) {
            val offer = remoteDescription?.takeIf { state == SignalingState.HAVE_REMOTE_OFFER }
                ?: return@signaling observer.onCreateFailure("CreateAnswer called in a wrong state")
            describe(sections(offer.description).map { s ->
                val local = all.first { it.mid == s.mid }.direction
                Section(s.kind, s.mid, RtpTransceiver.RtpTransceiverDirection.of(local.sends && s.direction.receives, local.receives && s.direction.sends))
            })
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling {
        val error = synchronized(lock) {
            when {
                state == SignalingState.CLOSED -> "closed"
                sdp.type == SessionDescription.Type.ROLLBACK ->
                    if (state != SignalingState.HAVE_LOCAL_OFFER) "nothing to roll back"
                    else null.also { localDescription = stableLocal; state = SignalingState.STABLE }
                sdp.type == SessionDescription.Type.OFFER ->
                    if (state != SignalingState.STABLE && state != SignalingState.HAVE_LOCAL_OFFER) "SetLocalDescription called in a wrong state: $state"
                    else null.also { localDescription = sdp; state = SignalingState.HAVE_LOCAL_OFFER }
                else ->
                    if (state != SignalingState.HAVE_REMOTE_OFFER) "SetLocalDescription called in a wrong state: $state"
                    else null.also { localDescription = sdp; stable() }
            }
        }
        if (error != null) return@signaling observer.onSetFailure(error)
        observer.onSetSuccess()
        // This fires after every successful set, even when the state stays the same, as with a
        // second local offer. WebRTC reports only actual changes.
        this.observer.onSignalingChange(signalingState())
        gather()
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling {
        val started = ArrayList<RtpTransceiver>()
        val error = synchronized(lock) {
            when {
                state == SignalingState.CLOSED -> "closed"
                sdp.type == SessionDescription.Type.ROLLBACK ->
                    if (state != SignalingState.HAVE_REMOTE_OFFER) "nothing to roll back"
                    else null.also { remoteDescription = stableRemote; state = SignalingState.STABLE }
                sdp.type == SessionDescription.Type.OFFER ->
                    if (state != SignalingState.STABLE && state != SignalingState.HAVE_REMOTE_OFFER) "SetRemoteDescription called in a wrong state: $state"
                    else null.also { apply(sdp, started); state = SignalingState.HAVE_REMOTE_OFFER }
                else ->
                    if (state != SignalingState.HAVE_LOCAL_OFFER) "SetRemoteDescription called in a wrong state: $state"
                    else null.also { apply(sdp, started); stable() }
            }
        }
        if (error != null) return@signaling observer.onSetFailure(error)
        observer.onSetSuccess()
        this.observer.onSignalingChange(signalingState())
        // Only onTrack is called here, once for each transceiver that starts receiving. WebRTC
        // also calls onAddTrack for these receivers.
        for (t in started) this.observer.onTrack(t)
        connectIfReady()
    }

    fun getStats(callback: RTCStatsCollectorCallback) = signaling {
        val now = System.currentTimeMillis() * 1000.0
        val stats = synchronized(lock) {
            // The report is empty before connecting and holds only these four entries after.
            // WebRTC's report always has more kinds, such as peer-connection, codec and RTP stream
            // stats.
            if (!connected) return@synchronized emptyList<RTCStats>()
            val local = if (config.iceTransportsType == IceTransportsType.RELAY) "relay" else "host"
            listOf(
                RTCStats(now, "transport", "T01", mapOf("selectedCandidatePairId" to "CP01")),
                RTCStats(
                    now, "candidate-pair", "CP01",
                    mapOf("localCandidateId" to "L01", "remoteCandidateId" to "R01", "nominated" to true, "state" to "succeeded"),
                ),
                RTCStats(now, "local-candidate", "L01", mapOf("candidateType" to local)),
                RTCStats(now, "remote-candidate", "R01", mapOf("candidateType" to remoteCandidateType)),
            )
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats.associateBy { it.id }))
    }

    fun dispose() = synchronized(lock) {
        state = SignalingState.CLOSED
        all.forEach { it.setDirection(RtpTransceiver.RtpTransceiverDirection.STOPPED) }
    }

    // -- the stand-in's own workings --------------------------------------------------------------

    private class Section(val kind: MediaStreamTrack.MediaType, val mid: String, val direction: RtpTransceiver.RtpTransceiverDirection)

    private fun signaling(block: () -> Unit) {
        PeerConnectionFactory.signaling.execute(block)
    }

    private fun hex(bytes: Int, separator: String) =
        ByteArray(bytes).also(random::nextBytes).joinToString(separator) { "%02X".format(it) }

    private fun stable() {
        state = SignalingState.STABLE
        stableLocal = localDescription
        stableRemote = remoteDescription
    }

    /** Takes a remote description: binds its sections to transceivers and notes which start receiving. */
    private fun apply(sdp: SessionDescription, started: MutableList<RtpTransceiver>) {
        remoteDescription = sdp
        for (s in sections(sdp.description)) {
            val t = all.firstOrNull { it.mid == s.mid }
                ?: all.firstOrNull { it.mid == null && it.mediaType == s.kind && !it.isStopped }
                ?: RtpTransceiver(s.kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY).also { all.add(it) }
            t.mid = s.mid
            if (s.direction.sends && !t.receiving) started.add(t)
            t.receiving = s.direction.sends
        }
    }

    private fun describe(sections: List<Section>): String = buildString {
        append("v=0\r\no=- $sessionId ${version++} IN IP4 localhost\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${sections.joinToString(" ") { it.mid }}\r\n")
        append("a=ice-ufrag:$ufrag\r\na=fingerprint:sha-256 $fingerprint\r\n")
        for (s in sections) {
            val video = s.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            // Each section here offers a single codec and has no candidate or SSRC lines, far less
            // than the SDP WebRTC writes.
            append(if (video) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
            append("a=mid:${s.mid}\r\n")
            append(
                when (s.direction) {
                    RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> "a=sendrecv\r\n"
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "a=sendonly\r\n"
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "a=recvonly\r\n"
                    else -> "a=inactive\r\n"
                },
            )
            append(if (video) "a=rtpmap:96 VP8/90000\r\n" else "a=rtpmap:111 opus/48000/2\r\n")
        }
    }

    private fun sections(sdp: String): List<Section> =
        sdp.split("\r\nm=").drop(1).map { body ->
            val lines = body.lines().map(String::trim)
            val kind = if (body.startsWith("video")) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            val mid = lines.first { it.startsWith("a=mid:") }.removePrefix("a=mid:").trim()
            val direction = when {
                "a=sendonly" in lines -> RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                "a=recvonly" in lines -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                "a=inactive" in lines -> RtpTransceiver.RtpTransceiverDirection.INACTIVE
                else -> RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            }
            Section(kind, mid, direction)
        }

    /** One local candidate, once, after the first local description; a host name, no address. */
    private fun gather() {
        val relay = config.iceTransportsType == IceTransportsType.RELAY
        synchronized(lock) { if (gathered || state == SignalingState.CLOSED) return; gathered = true }
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // Gathering gives this one made-up candidate per connection, whatever the networks are.
        // WebRTC gathers candidates per interface and server and may report several.
        observer.onIceCandidate(
            IceCandidate("0", 0, "candidate:1 1 udp ${if (relay) 41885439 else 2122260223} ${ufrag.lowercase()}.local 9 typ ${if (relay) "relay" else "host"}"),
        )
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun connectIfReady() {
        synchronized(lock) {
            // The connection counts as established once both descriptions are set and the state is
            // stable, whatever candidates were exchanged. WebRTC reaches CONNECTED only after ICE
            // checks on a candidate pair succeed.
            if (connected || state != SignalingState.STABLE || localDescription == null || remoteDescription == null) return
            connected = true
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }
}
