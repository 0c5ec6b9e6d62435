package org.taltanex.chat.ui.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends, so callers must await it from a coroutine; all loading is delegated to
 * StickerBitmaps.load.
 */
private suspend fun loadStickerAssetBitmap(context: Context, asset: String, px: Int): ImageBitmap? =
    StickerBitmaps.load(context, asset, px)

/**
 * The bundled sticker image at [asset] (a path under the assets root, e.g. [StickerDef.asset]) in a
 * [size] box. [emoji] stands in for it while it loads or when it can't be decoded.
 */
@Composable
fun StickerAsset(asset: String, size: Dp, modifier: Modifier = Modifier, emoji: String? = null) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val px = with(density) { size.roundToPx() }
    // A cached bitmap draws on the first frame; otherwise it is decoded off the main thread.
    val bitmap by produceState(StickerBitmaps.peek(context, asset, px), asset, px) {
        value = withContext(Dispatchers.IO) { loadStickerAssetBitmap(context, asset, px) }
    }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        val b = bitmap
        if (b != null) Image(b, contentDescription = null, modifier = Modifier.fillMaxSize())
        else if (emoji != null) Text(emoji, fontSize = with(density) { (size * 0.6f).toSp() })
    }
}
