// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; there is no camera device behind it.
package androidx.camera.core

/** Why a photo could not be taken. */
class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
