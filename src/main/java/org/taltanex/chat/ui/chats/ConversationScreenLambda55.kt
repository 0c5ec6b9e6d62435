/*
 * Captures a message with its text, outgoing and selected flags, and focus state. It also holds
 * tap, long-press, reply, dismiss, quote and reaction callbacks and three change flags. Each call
 * passes them with a Composer and an Int to conversationScreenLambda55 and returns its result.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composer
import org.taltanex.chat.core.Message

internal class ConversationScreenLambda55(
    private val message: Message,
    private val text: String,
    private val onAction: (String) -> Unit,
    private val isOutgoing: Boolean,
    private val isSelected: Boolean,
    private val focus: MessageFocusState,
    private val onTap: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onReplyClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onQuoteClick: (Any?) -> Unit,
    private val onReactionClick: (String?) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The same cast rule applies: the second argument must be an Int and the first a Composer or
     * null, otherwise ClassCastException is thrown.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return conversationScreenLambda55(
            message,
            text,
            onAction,
            isOutgoing,
            isSelected,
            focus,
            onTap,
            onLongPress,
            onReplyClick,
            onDismiss,
            onQuoteClick,
            onReactionClick,
            changed,
            changed1,
            changed2,
            p1 as Composer?,
            p2 as Int
        )
    }
}
