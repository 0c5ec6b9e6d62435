package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core

/** Open one view-once item and show it. */
private suspend fun openAndShowViewOnce(
    disposed: Ref.BooleanRef,
    core: Core,
    message: Message,
    opened: Ref.BooleanRef,
    path: MutableState<String?>,
    failed: MutableState<String?>,
) {
    // A failure is captured rather than thrown, so the disposed check below still runs.
    val result = runCatching { core.client.openViewOnce(message.id) }
    // The viewer may have been disposed while the item was opening: close it
    // instead of showing it.
    if (disposed.element) {
        // Only a successful open needs closing. Since opened stays false here, dispose never
        // closes it a second time.
        if (result.isSuccess) closeViewOnce(core, message)
        return
    }
    // opened is set before path. From then on, dispose closes the item.
    result.onSuccess { opened.element = true; path.value = it }
    result.onFailure { failed.value = describeError(it) }
}
