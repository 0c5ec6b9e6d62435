package org.taltanex.chat.ui.chats

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Runnable that resumes a continuation with the camera provider, or with its failure, once its future has completed. */
internal class CameraProviderRunnable(
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val cont: CancellableContinuation<ProcessCameraProvider>,
) : Runnable {
    override fun run() {
        // The listener runs only after the future completes, so get() returns at once without
        // blocking.
        val result = runCatching { future.get() }
        if (result.isSuccess) cont.resume(result.getOrThrow()) else cont.resumeWithException(result.exceptionOrNull()!!)
    }
}
