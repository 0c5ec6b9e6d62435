/*
 * A conversation key: either a peer account or a group, each held as raw bytes.
 */
package org.taltanex.chat.core

sealed class ConversationId {
    data class Peer(val accountId: ByteArray) : ConversationId() {
        companion object
    }

    data class Group(val groupId: ByteArray) : ConversationId() {
        companion object
    }

    companion object
}
