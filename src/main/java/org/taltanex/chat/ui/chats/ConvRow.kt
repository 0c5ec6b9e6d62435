/*
 * Defines the sealed set of chat timeline row kinds, each carrying a key: fixed strings for the
 * singleton rows, the message id for messages, a caller-supplied key for day separators.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Message

/** One item in the chat timeline. */
sealed interface ConvRow {
    val key: Any
    data object Intro : ConvRow { override val key: Any get() = "intro" }
    data object Identity : ConvRow { override val key: Any get() = "identity" }
    data class Day(val label: String, override val key: Any) : ConvRow
    data class Msg(val m: Message, val showSender: Boolean = false) : ConvRow { override val key: Any get() = m.id }
    /**
     * The "call-" prefix gives a call a different key from a message with the same raw id.
     */
    data class Call(val c: CallLogEntry) : ConvRow { override val key: Any get() = "call-${c.id}" }
    data object Typing : ConvRow { override val key: Any get() = "typing" }
}
