package org.taltanex.chat.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Renders [track] in a WebRTC surface. [overlay] puts the surface above another video surface
 *  (the floating tile and the self view); [mirror] flips it, for the front camera. */
@Composable
fun VideoView(
    track: VideoTrack,
    eglBase: EglBase,
    modifier: Modifier = Modifier,
    overlay: Boolean = false,
    mirror: Boolean = false,
) {
    val renderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                init(eglBase.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                setZOrderMediaOverlay(overlay)
                renderer.value = this
            }
        },
        modifier = modifier,
        update = { it.setMirror(mirror) },
        onRelease = { it.release() },
    )
    // The track feeds the surface while both exist; a new track moves the sink over.
    val view = renderer.value
    DisposableEffect(track, view) {
        if (view != null) track.addSink(view)
        onDispose { if (view != null) track.removeSink(view) }
    }
}
