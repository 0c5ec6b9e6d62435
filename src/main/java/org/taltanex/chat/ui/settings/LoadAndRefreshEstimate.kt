/*
 * Loads the model first, then refreshes its estimate, always in that order.
 */
package org.taltanex.chat.ui.settings

public suspend fun loadAndRefreshEstimate(model: DevicesViewModel): Unit {
  model.load()
  model.refreshEstimate()
}
