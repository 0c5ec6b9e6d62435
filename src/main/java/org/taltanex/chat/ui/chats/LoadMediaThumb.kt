package org.taltanex.chat.ui.chats

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a media thumbnail as an ImageBitmap, or null if none could be made. */
internal suspend fun loadMediaThumb(context: Context, item: PickedMedia, px: Int): ImageBitmap? =
  withContext(Dispatchers.IO) { uriThumbnail(context, item.uri, item.mime, px)?.asImageBitmap() }
