package org.taltanex.chat.ui.components

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.taltanex.chat.ui.settings.AppearancePrefs

// Decodes the saved wallpaper for this peer; null when no file exists or it can't be decoded.
fun loadWallpaperBitmap(context: Context, peerHex: String?, maxPx: Int): ImageBitmap? {
    val file = AppearancePrefs.wallpaperFile(context, peerHex)
    // A missing file returns null without attempting a decode; maxPx is passed to decodeUpright
    // unchanged.
    return if (file.exists()) decodeUpright(file.path, maxPx)?.asImageBitmap() else null
}
