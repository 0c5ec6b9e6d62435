// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.video

import androidx.core.util.Consumer
import java.util.concurrent.Executor

/**
 * A recording about to start. With no camera bound, [start] ends it at once: the listener gets a
 * [VideoRecordEvent.Finalize] with [VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE].
 */
class PendingRecording internal constructor(private val options: FileOutputOptions) {
    fun withAudioEnabled(): PendingRecording = this

    fun start(listenerExecutor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        listenerExecutor.execute { listener.accept(VideoRecordEvent.Finalize(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)) }
        return Recording()
    }
}
