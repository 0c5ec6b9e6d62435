/*
 * Draws a single danger-coloured settings row whose tap only sets the shared resetOpen flag to
 * true; the row itself performs no reset.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.taltanex.chat.ui.settings.SettingsRow
import org.taltanex.chat.ui.theme.Ice

/** The reset-link row; tapping it sets [resetOpen] to true. */
internal class InviteLinkResetRow(
    private val resetOpen: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        // This row writes true and never false, so whatever reads resetOpen must clear it. The
        // empty trailing lambda shows nothing at the row's end.
        SettingsRow(
            label = "Reset link",
            hint = "The current link stops working at once",
            onClick = { resetOpen.value = true },
            labelColor = Ice.danger,
            trailing = {},
        )
    }
}
