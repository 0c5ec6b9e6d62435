package org.taltanex.chat.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

/**
 * [image] fitted into the available space. Pinch zooms it (1× to 5×) and, only while zoomed, a drag
 * pans it, so an unzoomed swipe still reaches a surrounding pager. [onZoomChange] hears each switch
 * between zoomed and not; [onTap] a single tap.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ZoomableImage(
    image: ImageBitmap,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onZoomChange: (Boolean) -> Unit = {},
    onTap: () -> Unit = {},
) {
    var scale by remember(image) { mutableFloatStateOf(1f) }
    var offset by remember(image) { mutableStateOf(Offset.Zero) }
    val state = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        // Back at 1× the image snaps to the centre again.
        offset = if (scale > 1f) offset + pan else Offset.Zero
    }
    val zoomed = scale > 1f
    val zoomListener by rememberUpdatedState(onZoomChange)
    val tapListener by rememberUpdatedState(onTap)
    LaunchedEffect(zoomed) { zoomListener(zoomed) }
    Image(
        image,
        contentDescription,
        modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { tapListener() } }
            .transformable(state, canPan = { zoomed })
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
        contentScale = ContentScale.Fit,
    )
}
