// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; pictures come from the stand-in camera
// (androidx.camera.lifecycle.StandInCamera).
package androidx.camera.core

import androidx.camera.lifecycle.StandInCamera
import java.io.File
import java.util.concurrent.Executor

/**
 * The still-photo use case. Bound to a camera, a capture writes what it sees to the output file as
 * a JPEG; without one it fails with [ImageCaptureException].
 */
class ImageCapture private constructor() : UseCase() {
    var flashMode: Int = FLASH_MODE_OFF

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val bound = synchronized(StandInCamera) { this in StandInCamera.bound }
        executor.execute {
            if (!bound) callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is closed.", null))
            else {
                StandInCamera.still(options.file)
                callback.onImageSaved(OutputFileResults())
            }
        }
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val ERROR_CAMERA_CLOSED = 3
    }
}
