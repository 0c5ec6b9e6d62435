package org.taltanex.chat.ui.settings

import androidx.compose.runtime.MutableState
import org.taltanex.chat.data.Core

suspend fun loadBlockedCount(core: Core, blockedCount: MutableState<Int?>) {
    // Only the count is kept in state; the blocked contacts themselves are discarded.
    runCatching { core.client.blockedContacts().size }
        .onSuccess { count -> blockedCount.value = count }
        // On failure the current count is written back unchanged.
        .onFailure { blockedCount.value = blockedCount.value }
}
