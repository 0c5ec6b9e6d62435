// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; recordings come from the stand-in camera
// (androidx.camera.lifecycle.StandInCamera).
package androidx.camera.video

import androidx.camera.lifecycle.StandInCamera
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

/**
 * A recording in progress. [stop] writes what the camera sees to its file (one JPEG frame; there is
 * no video encoder here) and finalises it without error; a recording that has ended stops no more.
 */
class Recording internal constructor(
    private val file: File,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private var ended = false

    fun stop() {
        if (ended) return
        StandInCamera.still(file)
        finalize(VideoRecordEvent.Finalize.ERROR_NONE)
    }

    internal fun finalize(error: Int) {
        ended = true
        executor.execute { listener.accept(VideoRecordEvent.Finalize(error)) }
    }
}
