/*
 * Lists four about rows with dividers between them; tapping one only writes its Info value into
 * the shared info state, and the caller reads that state to decide what to show.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ColumnScope.AboutRows(info: MutableState<Info?>) {
    SettingsRow("Your keys never leave your devices", "Frozen Chat servers only relay encrypted data", { info.value = Info.Keys })
    RowDivider()
    SettingsRow("Build", "0.1.286 · debug", { info.value = Info.Build })
    RowDivider()
    SettingsRow("Audit status", "Preview — not yet independently audited", { info.value = Info.Audit })
    RowDivider()
    SettingsRow("Source code", "Open source · AGPL-3.0", { info.value = Info.Source })
}
