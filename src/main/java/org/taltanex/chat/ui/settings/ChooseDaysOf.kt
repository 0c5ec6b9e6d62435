/*
 * Suspending wrapper that passes the chosen day count, which may be null, to the model.
 */
package org.taltanex.chat.ui.settings

public suspend fun chooseDaysOf(model: DevicesViewModel, `days`: Int?): Unit {
  model.chooseDays(`days`)
}
