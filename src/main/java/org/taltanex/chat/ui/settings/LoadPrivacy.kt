/*
 * Fetches privacy settings from the client and copies the read-receipt and typing-indicator flags
 * into the two states.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.MutableState
import org.taltanex.chat.data.Core

suspend fun loadPrivacy(
    core: Core,
    readReceipts: MutableState<Boolean>,
    typingIndicators: MutableState<Boolean>,
) {
    // A failed fetch writes nothing, so both states keep their previous values.
    runCatching { core.client.privacy() }
        .onSuccess { p ->
            readReceipts.value = p.readReceipts
            typingIndicators.value = p.typingIndicators
        }
}
