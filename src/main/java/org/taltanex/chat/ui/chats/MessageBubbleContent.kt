/*
 * Renders one message through MessageBubbleBody with no-op reply, image and reaction callbacks, so
 * the bubble displays but ignores interaction.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composable
import org.taltanex.chat.core.Message

/**
 * Content of one bubble, rendered without interaction handlers.
 */
private class MessageBubbleContent(
    private val title: String,
    private val isGroup: Boolean,
    private val nameOf: (ByteArray) -> String,
) : @Composable (Message) -> Unit {
    @Composable
    override fun invoke(m: Message) {
        // Sender names reach the body only for groups, through nameOf; the body's isGroup argument
        // is always passed as false.
        MessageBubbleBody(
            m = m,
            title = title,
            isGroup = false,
            nameOf = if (isGroup) nameOf else null,
            setReply = { },
            openImage = { _ -> },
            react = { _ -> },
        )
    }
}
