/*
 * Stores the ten values for InviteLinkScreen and passes them on unchanged at each invoke, so the
 * screen can be drawn again from this object alone.
 */
package org.taltanex.chat.ui.groups

import androidx.compose.runtime.Composable

// Calls InviteLinkScreen again with the arguments it was first given when its scope recomposes.
class InviteLinkScreenRestart(
    private val state: InviteLinkState,
    private val text: String,
    private val onClick: () -> Unit,
    private val onChange: (Boolean) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onInput: (String) -> Unit,
    private val onReset: () -> Unit,
    private val content: @Composable () -> Unit,
    private val onBack: () -> Unit,
    private val onRetry: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The arguments are positional, so their order must match InviteLinkScreen's parameters,
        // with content between onReset and onBack.
        InviteLinkScreen(
            state, text, onClick, onChange, onSelect, onInput, onReset,
            content, onBack, onRetry,
        )
    }
}
