// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.core

/** What a bound camera does (preview, capture, ...); the base of the use cases. */
abstract class UseCase
