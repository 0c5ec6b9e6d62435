// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer

/**
 * The process's cameras: those in the system's camera list. This machine has none, so binding
 * throws IllegalArgumentException as CameraX does when no camera matches the selector; a test can
 * add one through Robolectric's CameraManager shadow. A bound camera "sees" [StandInCamera.scene].
 */
class ProcessCameraProvider private constructor(private val context: Context) {
    fun hasCamera(cameraSelector: CameraSelector): Boolean =
        context.getSystemService(CameraManager::class.java)!!.cameraIdList.isNotEmpty()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        require(hasCamera(cameraSelector)) { "No available camera can be found" }
        synchronized(StandInCamera) { StandInCamera.bound += useCases }
        StandInCamera.deliver()
        return object : Camera {}
    }

    fun unbindAll() {
        synchronized(StandInCamera) { StandInCamera.bound.clear() }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(ProcessCameraProvider(context.applicationContext))
    }
}

/**
 * What the stand-in camera sees: a picture a test holds in front of it. Bound image analyses get
 * it as a frame (its grey Y plane) when they are bound and whenever the scene changes; bound photo
 * and video use cases write it to their files ([still]).
 */
object StandInCamera {
    internal val bound = mutableListOf<UseCase>()

    @Volatile var scene: Bitmap? = null
        set(value) {
            field = value
            deliver()
        }

    internal fun deliver() {
        val picture = scene ?: return
        val targets = synchronized(this) { bound.filterIsInstance<ImageAnalysis>() }
        for (a in targets) {
            val analyzer = a.analyzer ?: continue
            a.executor?.execute { analyzer.analyze(frame(picture)) }
        }
    }

    /** Writes what the camera sees, or a plain black frame when nothing is held up, to [file] as a JPEG. */
    internal fun still(file: File) {
        val picture = scene ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun frame(b: Bitmap): ImageProxy {
        val w = b.width
        val h = b.height
        val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
        val y = ByteArray(w * h) { i ->
            val c = px[i]
            (((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000).toByte()
        }
        val plane = object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(y)
            override val rowStride = w
            override val pixelStride = 1
        }
        return object : ImageProxy {
            override val width = w
            override val height = h
            override val planes = arrayOf<ImageProxy.PlaneProxy>(plane)
            override fun close() = Unit
        }
    }
}
