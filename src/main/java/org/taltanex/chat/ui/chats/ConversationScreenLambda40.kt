/*
 * Captures one message, its text and direction flag, tap, select and long-press callbacks, two
 * modifiers and two change flags. When invoked, it forwards them all with a Composer and an Int to
 * conversationScreenLambda40 and returns that call's result.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import org.taltanex.chat.core.Message

internal class ConversationScreenLambda40(
    private val message: Message,
    private val text: String,
    private val isOutgoing: Boolean,
    private val onFirst: (Offset) -> Unit,
    private val onClick: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onLongPress: (Any?) -> Unit,
    private val modifier: Modifier,
    private val contentModifier: Modifier,
    private val changed: Int,
    private val changed1: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The first argument must be a Composer or null and the second an Int; any other type throws
     * ClassCastException at the cast.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return conversationScreenLambda40(
            message,
            text,
            isOutgoing,
            onFirst,
            onClick,
            onSelect,
            onLongPress,
            modifier,
            contentModifier,
            changed,
            changed1,
            p1 as Composer?,
            p2 as Int
        )
    }
}
