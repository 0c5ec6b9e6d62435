package org.taltanex.chat.ui.settings

import androidx.compose.runtime.MutableState

import org.taltanex.chat.core.License
import org.taltanex.chat.data.Core

/**
 * Reads the license via `core.client.license()`; on success records it in [licenseState] and clears
 * [licenseErrorState], on any failure records a friendly message in [licenseErrorState].
 */
public suspend fun loadLicense(
  core: Core,
  licenseState: MutableState<License?>,
  licenseErrorState: MutableState<String?>,
) {
  try {
    val l = core.client.license()
    // A failed read leaves licenseState at its previous value; the error is cleared only after a
    // successful read.
    licenseState.value = l
    licenseErrorState.value = null
  } catch (t: Throwable) {
    licenseErrorState.value = friendlyError(t)
  }
}
