/*
 * Turns CameraX's camera-provider future into a suspend call, handing the future and continuation
 * to CameraProviderRunnable so it can resume with the provider or its failure.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun kotlinx.coroutines.CoroutineScope.getCameraProvider(
    context: Context,
): ProcessCameraProvider = suspendCancellableCoroutine { cont ->
    val future = ProcessCameraProvider.getInstance(context)
    val runnable = CameraProviderRunnable(future, cont)
    // The listener runs on the main thread once the future completes, including when it is already
    // done.
    future.addListener(runnable, ContextCompat.getMainExecutor(context))
}
