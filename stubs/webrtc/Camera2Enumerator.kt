// Stand-in for WebRTC (org.webrtc), for running on the JVM here: the served library is Android
// native code that cannot load on the JVM. Only the members the app calls. The cameras are the
// ones the system's CameraManager lists (none on a host without one); capture produces no frames.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    @Throws(InterruptedException::class) fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

class Camera2Enumerator(private val context: Context) {
    private val manager: CameraManager? get() = context.getSystemService(CameraManager::class.java)

    val deviceNames: Array<String>
        get() = runCatching { manager?.cameraIdList }.getOrNull() ?: emptyArray()

    fun isFrontFacing(deviceName: String): Boolean = runCatching {
        manager?.getCameraCharacteristics(deviceName)?.get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
    }.getOrDefault(false)

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        Capturer(deviceName)

    private inner class Capturer(private var name: String) : CameraVideoCapturer {
        override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver?) = Unit
        // Capture starts and stops nothing here. WebRTC's camera capturer sends frames to the
        // observer given to initialize, but this one never delivers any.
        override fun startCapture(width: Int, height: Int, framerate: Int) = Unit
        override fun stopCapture() = Unit
        override fun dispose() = Unit

        override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
            val names = deviceNames
            if (names.size < 2) return switchEventsHandler?.onCameraSwitchError("No camera to switch to") ?: Unit
            name = names[(names.indexOf(name) + 1) % names.size]
            switchEventsHandler?.onCameraSwitchDone(isFrontFacing(name))
        }
    }
}
