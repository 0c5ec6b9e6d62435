/*
 * Suspending wrapper that asks the devices view model to cancel history.
 */
package org.taltanex.chat.ui.settings

public suspend fun cancelHistoryOf(model: DevicesViewModel): Unit {
  model.cancelHistory()
}
