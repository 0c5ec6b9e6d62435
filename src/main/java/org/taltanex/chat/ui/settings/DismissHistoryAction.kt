/*
 * Zero-argument callback that tells the devices view model to dismiss history.
 */
package org.taltanex.chat.ui.settings

internal class DismissHistoryAction(
  private val model: DevicesViewModel,
) : Function0<Unit> {
  override fun invoke() {
    model.dismissHistory()
  }
}
