/*
 * Lists three legal rows with no subtitle, passing only onClick by name; each tap stores the
 * matching Info value in the shared info state.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ColumnScope.LegalRows(info: MutableState<Info?>) {
    SettingsRow("Privacy policy", onClick = { info.value = Info.PrivacyPolicy })
    RowDivider()
    SettingsRow("Transparency report", onClick = { info.value = Info.Transparency })
    RowDivider()
    SettingsRow("Licences", onClick = { info.value = Info.Licences })
}
