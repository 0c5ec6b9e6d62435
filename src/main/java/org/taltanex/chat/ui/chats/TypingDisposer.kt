package org.taltanex.chat.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.data.Core

/**
 * On leaving the conversation while a typing signal is out, clears the flag
 * and tells the peer that typing stopped.
 */
internal class TypingDisposer(
    val typingSent: BooleanArray,
    val core: Core,
    val target: ConversationId,
) : DisposableEffectResult {
    override fun dispose() {
        if (typingSent[0]) {
            // Reset the flag at once; the stop signal is sent on the
            // default dispatcher.
            typingSent[0] = false
            // dispose cannot suspend, so the stop runs in a new scope; that scope is not cancelled
            // when the screen leaves.
            CoroutineScope(Dispatchers.Default).launch { ConversationTypingStopper(core, target)(this) }
        }
    }
}
