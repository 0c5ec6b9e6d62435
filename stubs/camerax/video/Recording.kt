// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.video

/** A recording in progress. */
class Recording internal constructor() {
    fun stop() {}
}
