// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.video

/** Events of a recording. */
open class VideoRecordEvent internal constructor() {
    /** The recording has ended; [error] is 0 when the file is complete. */
    class Finalize internal constructor(val error: Int) : VideoRecordEvent() {
        fun hasError(): Boolean = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
            const val ERROR_SOURCE_INACTIVE = 4
        }
    }
}
