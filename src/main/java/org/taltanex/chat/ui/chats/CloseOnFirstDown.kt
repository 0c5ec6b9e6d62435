package org.taltanex.chat.ui.chats

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Collapse the card on any press, without consuming it. */

internal suspend fun AwaitPointerEventScope.closeOnFirstDown(state: MessageFocusState) {

  // With requireUnconsumed = false, a press that a child already consumed still closes the card.
  awaitFirstDown(requireUnconsumed = false)

  state.close()

}
