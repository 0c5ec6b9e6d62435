/*
 * Starts a reply to the captured message and first clears any edit in progress.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.Message

internal class ReplyToMessageAction(
    private val message: Message,
    private val editing: MutableState<Message?>,
    private val replyTo: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        // Clearing editing before setting replyTo keeps both modes from being set at once.
        editing.value = null
        replyTo.value = message
    }
}
