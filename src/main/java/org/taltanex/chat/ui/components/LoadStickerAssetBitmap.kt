package org.taltanex.chat.ui.components

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Suspends, so callers must await it from a coroutine; all loading is delegated to
 * StickerBitmaps.load.
 */
private suspend fun loadStickerAssetBitmap(context: Context, asset: String, px: Int): ImageBitmap =
    StickerBitmaps.load(context, asset, px)
