package org.taltanex.chat.ui.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import org.taltanex.chat.core.Message

/**
 * Shared state for the focused-message overlay.
 *
 * Rows register and unregister their [LayoutCoordinates] through [track] and
 * [forget] so a card can open from the row's position.
 */

class MessageFocusState {

  /** The message currently focused, or null when the overlay is closed. */

  var message: Message? by mutableStateOf<Message?>(null)

    private set

  /** Whether every content type is focused. */

  var full: Boolean by mutableStateOf(false)

    private set

  /**
   * Set when a card opens and cleared by [close]; while false the overlay is
   * on its way out.
   */

  var visible: Boolean by mutableStateOf(false)

    private set

  /** Bumped every time a card actually opens. */

  var opened: Int by mutableStateOf(0)

    private set

  /** Open/close animation progress. */

  val progress = Animatable(0f)

  /** Root-space bounds of the focused row; [Rect.Zero] until a card first opens. */

  internal var anchor = Rect.Zero

    private set

  /**
   * Last known coordinates of each row by message id; rows that are no longer
   * attached are ignored when opening.
   */
  private val rows = HashMap<Long, LayoutCoordinates>()

  fun track(id: Long, coordinates: LayoutCoordinates) {
    rows[id] = coordinates
  }

  fun forget(id: Long) {
    rows -= id
  }

  /** Open without full focus. */

  fun openQuick(m: Message) = open(m, false)

  /** Open with every content type focused. */

  fun openFull(m: Message) = open(m, true)

  private fun open(m: Message, full: Boolean) {
    // A row that is not tracked or no longer attached has no position to open
    // from, so the gesture is ignored.

    val coords = rows[m.id]?.takeIf { it.isAttached } ?: return

    val pos = coords.positionInRoot()

    // Root-space bounds of the row: a row at (10, 200) sized 300x80 gives Rect(10, 200, 310, 280).
    anchor = Rect(pos, Offset(pos.x + coords.size.width, pos.y + coords.size.height))

    // If a previous close has not finished, its callback runs now, before the new message replaces
    // the old one.
    afterClose?.invoke()
    afterClose = null

    message = m

    this.full = full

    visible = true
    // Increments on every open, including a reopen of the same message.
    opened++

  }

  /** Start collapsing the card; [then] runs once the close finishes, or right away if nothing is open. */

  fun close(then: (() -> Unit)? = null) {

    if (message == null) {

      then?.invoke()

      return

    }

    // A second close before finishClose replaces this callback, and the earlier one never runs.
    afterClose = then

    visible = false

  }

  // Runs once the close finishes.
  private var afterClose: (() -> Unit)? = null

  /** Clears the focused message and runs the pending close callback. */

  internal fun finishClose() {

    message = null

    full = false

    val then = afterClose

    // Cleared before invoking, so a callback that opens or closes again cannot run itself twice.
    afterClose = null

    then?.invoke()

  }

}
