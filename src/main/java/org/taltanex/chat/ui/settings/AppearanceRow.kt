/*
 * Shows a single appearance row; tapping it only sets the caller's appearance flag to true, never
 * back to false.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ColumnScope.AppearanceRow(appearance: MutableState<Boolean>) {
    SettingsRow("Appearance", "Theme, chat wallpaper, text and app icon", { appearance.value = true })
}
