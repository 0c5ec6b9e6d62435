/*
 * Suspending wrapper that passes the include-media on/off flag to the model.
 */
package org.taltanex.chat.ui.settings

public suspend fun setIncludeMediaOf(model: DevicesViewModel, `on`: Boolean): Unit {
  model.setIncludeMedia(`on`)
}
