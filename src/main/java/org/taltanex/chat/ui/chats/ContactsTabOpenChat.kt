/*
 * Binds one conversation to the open-chat callback, passing its peer bytes and nullable name when
 * invoked.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.Conversation

internal class ContactsTabOpenChat(
    private val onOpenChat: (ByteArray, String?) -> Unit,
    private val c: Conversation,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(c.peer, c.name)
    }
}
