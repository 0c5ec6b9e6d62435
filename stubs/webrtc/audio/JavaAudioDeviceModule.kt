// Stand-in for WebRTC (org.webrtc.audio), for running on the JVM here: the served library is
// Android native code that cannot load on the JVM. Only the members the app calls.
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean) = this
        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
