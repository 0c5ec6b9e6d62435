/*
 * Shows the incognito-keyboard switch from the given state; each change goes directly to
 * prefs::setIncognitoKeyboard.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun IncognitoKeyboardToggle(
    prefs: AppPrefs,
    incognitoKeyboard: State<Boolean>,
) {
    Toggle(incognitoKeyboard.value, "Incognito keyboard", prefs::setIncognitoKeyboard)
}
