// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.core

/** The live preview use case. */
class Preview private constructor() : UseCase() {
    /** Gives the preview its surface. */
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build(): Preview = Preview()
    }
}
