package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Device-local switches, persisted to prefs without a core round-trip. */

@Composable
internal fun ScreenSecurityToggle(
    prefs: AppPrefs,
    screenSecurity: State<Boolean>,
) {
    // The State is read-only here, so the switch moves only when the caller's state changes.
    Toggle(screenSecurity.value, "Screen security", prefs::setScreenSecurity)
}
