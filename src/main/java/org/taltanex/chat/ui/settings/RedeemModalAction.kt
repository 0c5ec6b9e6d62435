package org.taltanex.chat.ui.settings

import androidx.compose.runtime.MutableState

import org.taltanex.chat.core.License
import org.taltanex.chat.data.Core

/**
 * The modal's redeem action: trims the typed key, calls [core]`.client.redeemLicense`, and either records
 * the returned [License] and calls back [onRedeemed], or shows a friendly error. Always clears the busy flag.
 */
public suspend fun redeemModalAction(
  core: Core,
  onRedeemed: (License) -> Unit,
  keyState: MutableState<String>,
  doneState: MutableState<License?>,
  errorState: MutableState<String?>,
  busyState: MutableState<Boolean>,
) {
  try {
    // Surrounding whitespace is dropped, so a key pasted with spaces or a newline is sent without
    // them.
    val l = core.client.redeemLicense(keyState.value.trim())
    // Done is set before the callback, so an exception from onRedeemed shows an error while done
    // stays set.
    doneState.value = l
    onRedeemed.invoke(l)
  } catch (t: Throwable) {
    errorState.value = friendlyError(t)
  } finally {
    busyState.value = false
  }
}
