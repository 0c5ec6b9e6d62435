/*
 * Builds the page lambda for a media pager, rendering one ViewerPage per item and wiring its
 * callbacks to shared zoom and chrome flags.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * A page index past the end of items renders nothing rather than failing.
 */
internal fun MediaViewerPageContent(

  items: List<ViewerItem>,

  pager: PagerState,

  zoomed: MutableState<Boolean>,

  chrome: MutableState<Boolean>,

  ): @Composable PagerScope.(page: Int) -> Unit = content@{ page ->

  val item = items.getOrNull(page) ?: return@content

  // Each tap flips chrome, so two taps restore its value; off-screen pages cannot overwrite
  // zoomed.
  ViewerPage(

    item = item,

    // Only the current page reports its zoom.

    onZoomChanged = { isZoomed -> if (page == pager.currentPage) { zoomed.value = isZoomed } },

    onTap = { chrome.value = !chrome.value },

  )

}
