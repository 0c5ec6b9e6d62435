/*
 * Binds one conversation to the open-contact callback, so invoking it passes only the peer bytes.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.Conversation

internal class ContactsTabOpenContact(
    private val onOpenContact: (ByteArray) -> Unit,
    private val c: Conversation,
) : () -> Unit {
    override fun invoke() {
        onOpenContact(c.peer)
    }
}
