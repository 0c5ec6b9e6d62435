package org.taltanex.chat.ui.chats

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Disposable whose [dispose] marks the screen as disposed and cleans up the camera session. */
class CameraDisposable(
    val disposedState: MutableState<Boolean>,
    val recordingState: MutableState<Recording?>,
    val providerState: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    /**
     * Each step does nothing when its state is null, so dispose also works before the camera
     * started.
     */
    override fun dispose() {
        disposedState.value = true
        recordingState.value?.stop()
        providerState.value?.unbindAll()
    }
}
