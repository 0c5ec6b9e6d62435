// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls.
package androidx.camera.core

import java.nio.ByteBuffer

/** One camera frame; plane 0 is its grey (Y) plane. */
interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }

    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
}
