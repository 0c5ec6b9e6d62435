package org.taltanex.chat.ui.chats

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.taltanex.chat.ui.components.decodeUpright

/** Decode a view-once photo back to a bitmap for display. */
private suspend fun loadPhotoBitmap(path: String): ImageBitmap? =
    decodeUpright(path, 2048)?.asImageBitmap()
