// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.core

/** Which camera to use: front or back. */
class CameraSelector private constructor(private val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
