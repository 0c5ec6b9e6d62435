/*
 * Holds a focused-message card's arguments and forwards them to MessageFocusContent when invoked
 * as a (Composer?, Int) function.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect

class MessageFocusLambda6(

  private val anchor: Rect,

  private val full: Boolean,

  private val visible: Boolean,

  private val content: @Composable
  () -> Unit,

  private val header: @Composable
  () -> Unit,

  private val footer: @Composable
  () -> Unit,

  private val changed: Int,

  ) : Function2<Composer?, Int, Unit> {

  override operator fun invoke(p1: Composer?, p2: Int) {

    // The six captured values and changed come first, then the composer and int supplied by the
    // caller.
    MessageFocusContent(anchor, full, visible, content, header, footer, changed, p1, p2)

  }

}
