/*
 * Opens the quick view for a message with text-handle haptic feedback, but only when the message
 * is not deleted and isRequest is false.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import org.taltanex.chat.core.Message

internal class OpenQuickWithHaptics(
    private val message: Message,
    private val isRequest: Boolean,
    private val haptics: HapticFeedback,
    private val focus: MessageFocusState
) : () -> Unit {
    override fun invoke() {
        // If either check fails, the call does nothing and plays no feedback.
        if (!message.deleted && !isRequest) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            focus.openQuick(message)
        }
    }
}
