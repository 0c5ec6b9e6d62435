/*
 * Sends a block or unblock request for one peer and mirrors its progress in shared Compose state.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.data.Core

internal class SetBlockedAction(
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val core: Core,
    private val peer: ByteArray,
    private val block: Boolean,
    private val onClose: () -> Unit,
    private val onDone: () -> Unit,
) {
    suspend fun execute() {
        busy.value = true
        // Clears any earlier message so only this attempt's failure shows.
        error.value = null
        runCatching { core.client.setBlocked(peer, block) }
            .onSuccess {
                // onClose runs before onDone; neither runs on failure.
                onClose()
                onDone()
            }.onFailure { error.value = describeError(it) }
        // Reached after either branch, so busy always ends false.
        busy.value = false
    }
}
