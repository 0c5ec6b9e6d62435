/*
 * Holds a media viewer's arguments and forwards them to MediaViewerContent when invoked as a
 * (Composer?, Int) function.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composer

class MediaViewerLambda0(

  private val items: List<ViewerItem>,

  private val id: Long,

  private val path: String,

  private val onClose: () -> Unit,

  private val onZoomChanged: (Boolean) -> Unit,

  private val changed: Int,

  ) : Function2<Composer?, Int, Unit> {

  override operator fun invoke(p1: Composer?, p2: Int) {

    // Captured values come first, then the composer and int supplied by the caller.
    MediaViewerContent(items, id, path, onClose, onZoomChanged, changed, p1, p2)

  }

}
