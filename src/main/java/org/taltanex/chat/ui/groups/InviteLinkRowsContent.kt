/*
 * Draws two settings rows into the caller's column. The first is an invite-link toggle that shows
 * state.on and is disabled while state.busy. Switching it on calls onToggle(true); switching it
 * off only sets offOpen to true and leaves the rest to whoever holds that flag. The second is a
 * fixed approval row.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.settings.RowDivider
import org.taltanex.chat.ui.settings.SettingsRow

internal class InviteLinkRowsContent(
    private val state: InviteLinkState,
    private val onToggle: (Boolean) -> Unit,
    private val offOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowsCard: ColumnScope) {
        SettingsRow(
            label = "Invite link",
            hint = "Anyone with the link can ask to join. An admin approves every request.",
            trailing = {
                // Turning the link on goes straight through; turning it off asks first.
                val onChange = remember(onToggle) {
                    { on: Boolean ->
                        if (on) {
                            // Only the on direction reaches onToggle; nothing in this class ever
                            // calls onToggle(false).
                            onToggle(true)
                        } else {
                            // state is not changed here, so the toggle keeps showing state.on
                            // until the owner of offOpen acts.
                            offOpen.value = true
                        }
                    }
                }
                IceToggle(state.on, onChange, enabled = !state.busy, contentDescription = "Invite link")
            }
        )
        RowDivider()
        // This toggle is always checked and always disabled, and its change handler does nothing.
        SettingsRow(
            label = "Approve new members",
            hint = "Always on: an admin approves everyone who asks to join.",
            trailing = {
                IceToggle(true, {}, enabled = false, contentDescription = "Approve new members")
            }
        )
    }
}
