package org.taltanex.chat.ui.chats

import org.taltanex.chat.data.Core

/** Cancel in-flight history sync, ignoring any failure. */
internal suspend fun cancelHistory(core: Core) {
    // Any failure is discarded, so the caller carries on whether or not the cancel worked.
    runCatching { core.devicesRepo.cancelHistory() }
}
