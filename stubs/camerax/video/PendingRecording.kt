// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; recordings come from the stand-in camera
// (androidx.camera.lifecycle.StandInCamera).
package androidx.camera.video

import androidx.camera.lifecycle.StandInCamera
import androidx.core.util.Consumer
import java.util.concurrent.Executor

/**
 * A recording about to start. With the recorder's [VideoCapture] bound to a camera, [start] records
 * until [Recording.stop]; with none bound, it ends it at once: the listener gets a
 * [VideoRecordEvent.Finalize] with [VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE].
 */
class PendingRecording internal constructor(private val recorder: Recorder, private val options: FileOutputOptions) {
    fun withAudioEnabled(): PendingRecording = this

    fun start(listenerExecutor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val bound = synchronized(StandInCamera) { StandInCamera.bound.any { it is VideoCapture<*> && it.output === recorder } }
        val recording = Recording(options.file, listenerExecutor, listener)
        if (!bound) recording.finalize(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
        return recording
    }
}
