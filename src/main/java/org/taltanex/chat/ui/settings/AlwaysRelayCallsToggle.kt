/*
 * Shows the always-relay-calls switch from the given state and passes each change to
 * prefs::setAlwaysRelayCalls.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun AlwaysRelayCallsToggle(
    prefs: AppPrefs,
    alwaysRelayCalls: State<Boolean>,
) {
    Toggle(alwaysRelayCalls.value, "Always relay calls", prefs::setAlwaysRelayCalls)
}
