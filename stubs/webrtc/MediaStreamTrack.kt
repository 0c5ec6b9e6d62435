// Stand-in for WebRTC (org.webrtc), for running on the JVM here: the served library is Android
// native code that cannot load on the JVM. Tracks, sources, transceivers: only the members the
// app calls. No media flows; a track only knows its kind and whether it is enabled.
package org.webrtc

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private var enabled = true

    internal val mediaType: MediaType
        get() = if (kind == "video") MediaType.MEDIA_TYPE_VIDEO else MediaType.MEDIA_TYPE_AUDIO

    fun id() = id

    fun kind() = kind

    fun enabled() = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun dispose() = Unit
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    fun addSink(sink: VideoSink) = Unit

    fun removeSink(sink: VideoSink) = Unit
}

class MediaStream internal constructor()

class DataChannel internal constructor()

open class MediaSource internal constructor() {
    fun dispose() = Unit
}

class AudioSource internal constructor() : MediaSource()

interface CapturerObserver

class VideoSource internal constructor() : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

class RtpSender internal constructor() {
    private var track: MediaStreamTrack? = null

    fun track() = track

    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean {
        this.track = track
        return true
    }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType, direction: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection(internal val sends: Boolean, internal val receives: Boolean) {
        SEND_RECV(true, true), SEND_ONLY(true, false), RECV_ONLY(false, true), INACTIVE(false, false), STOPPED(false, false);

        internal companion object {
            fun of(sends: Boolean, receives: Boolean) = entries.first { it.sends == sends && it.receives == receives }
        }
    }

    private var dir = direction

    val sender = RtpSender()

    val receiver = RtpReceiver(
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) VideoTrack("remote-video") else AudioTrack("remote-audio"),
    )

    val direction: RtpTransceiverDirection get() = dir

    val isStopped: Boolean get() = dir == RtpTransceiverDirection.STOPPED

    /** The media section this transceiver is bound to, once negotiated. */
    internal var mid: String? = null

    /** Whether the remote side sends on it, as the last remote description said. */
    internal var receiving = false

    fun setDirection(newDirection: RtpTransceiverDirection): Boolean {
        if (isStopped) return false
        dir = newDirection
        return true
    }
}
