/*
 * Plays long-press haptic feedback and then asks MessageFocusState to open the full view for the
 * captured message, in that order on every call.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import org.taltanex.chat.core.Message

internal class OpenFullWithHaptics(
    private val haptics: HapticFeedback,
    private val focus: MessageFocusState,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        focus.openFull(message)
    }
}
