/*
 * Wraps either a direct conversation or a group behind one row type, so the list can handle both
 * through the same key, timestamp, pin flag and text search.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.Conversation
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.groups.GroupRowItem

/** One chat list row: a direct conversation or a group. */
sealed interface ChatEntry {
    val key: String
    val at: Long
    val pinned: Boolean
    /**
     * Expects q to be lowercased already; each case lowercases only its own fields before a
     * substring test.
     */
    fun matches(q: String): Boolean

    data class Direct(val c: Conversation) : ChatEntry {
        override val key: String get() = c.peer.hex()
        /**
         * A conversation with no last message reports time 0.
         */
        override val at: Long get() = c.lastAt?.toLong() ?: 0L
        /**
         * Direct rows are never pinned; only groups carry a pin flag.
         */
        override val pinned: Boolean get() = false
        override fun matches(q: String): Boolean =
            c.name.orEmpty().lowercase().contains(q) ||
                c.displayName.orEmpty().lowercase().contains(q) ||
                c.lastBody.orEmpty().lowercase().contains(q)
    }

    data class Group(val g: GroupRowItem) : ChatEntry {
        /**
         * The g- prefix keeps group keys apart from direct keys, which are hex peer ids and so
         * never contain g.
         */
        override val key: String get() = "g-${g.id}"
        override val at: Long get() = g.lastAt
        override val pinned: Boolean get() = g.pinned
        override fun matches(q: String): Boolean =
            g.title.lowercase().contains(q) || g.lastLine.orEmpty().lowercase().contains(q)
    }
}
