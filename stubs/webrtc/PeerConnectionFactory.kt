// Stand-in for WebRTC (org.webrtc), for running on the JVM here: the served library is Android
// native code that cannot load on the JVM. Only the members the app calls; see PeerConnection.kt.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(audioDeviceModule: JavaAudioDeviceModule) = this
        fun setVideoEncoderFactory(videoEncoderFactory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(videoDecoderFactory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(rtcConfig, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        /** Like WebRTC's signaling thread: every callback is made from here, never from the caller. */
        internal val signaling: ExecutorService = Executors.newSingleThreadExecutor {
            Thread(it, "signaling_thread").apply { isDaemon = true }
        }

        @JvmStatic fun initialize(options: InitializationOptions) = Unit

        @JvmStatic fun builder() = Builder()
    }
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)
