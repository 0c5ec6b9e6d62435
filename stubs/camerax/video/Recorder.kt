// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.video

import android.content.Context

/** The video output of a [VideoCapture]. */
class Recorder private constructor() {
    class Builder {
        fun build(): Recorder = Recorder()
    }

    fun prepareRecording(context: Context, outputOptions: FileOutputOptions): PendingRecording =
        PendingRecording(this, outputOptions)
}
