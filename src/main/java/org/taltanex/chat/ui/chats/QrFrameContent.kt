/*
 * Draws the inside of the verification frame from two shared states. When a safety number with QR
 * bytes is present, the code is rasterised and shown in a padded, rounded square. Otherwise, a
 * load error is shown as centred text if there is one. With neither state set, nothing is drawn.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.core.SafetyNumber
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.components.qrImage
import org.taltanex.chat.ui.theme.Ice

@Composable
internal fun BoxScope.QrFrameContent(
    safety: MutableState<SafetyNumber?>,
    loadErrorState: MutableState<String?>,
) {
    // Reading both states during composition subscribes to them, so this content recomposes when
    // loadContact updates either one.
    val qr = safety.value?.qr
    val error = loadErrorState.value
    if (qr != null) {
        // Rasterise once per code. Keyed on the hex because byte arrays defeat structural equality.
        val code = qr.hex()
        val payload = remember(code) { qrImage(data = qr) }
        // A 190 dp box with 7 dp padding on each side leaves a 176 dp square for the image, with
        // Ice.text showing as a border around it.
        Box(
            modifier = Modifier.size(190.dp).clip(RoundedCornerShape(6.dp))
                .background(Ice.text).padding(7.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Fit scales the code to the largest size that fits the padded square without
            // cropping.
            Image(
                bitmap = payload,
                contentDescription = "Your verification code",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                // None keeps the module edges sharp when the image is scaled up.
                filterQuality = FilterQuality.None,
            )
        }
    } else if (error != null) {
        Text(
            error,
            color = Ice.dim,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
