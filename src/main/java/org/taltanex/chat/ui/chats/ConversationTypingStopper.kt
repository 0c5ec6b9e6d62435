/*
 * Tells core.client that typing has stopped in the target conversation, by calling
 * setConversationTyping with false.
 */
package org.taltanex.chat.ui.chats

import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.data.Core

internal class ConversationTypingStopper(
    private val core: Core,
    private val target: ConversationId
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // runCatching absorbs any exception from the call, so a failure does not propagate to the
        // caller.
        runCatching { core.client.setConversationTyping(target, false) }
    }
}
