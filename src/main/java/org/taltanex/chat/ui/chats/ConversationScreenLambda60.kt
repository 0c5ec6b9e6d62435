/*
 * Captures title, subtitle, detail and footer strings, mine, pinned, muted, blocked, online,
 * selected and enabled flags, and click, long-click, select and more callbacks. When invoked, it
 * forwards them with a Composer and an Int to conversationScreenLambda60.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composer

internal class ConversationScreenLambda60(
    private val title: String,
    private val subtitle: String,
    private val isMine: Boolean,
    private val detail: String,
    private val isPinned: Boolean,
    private val isMuted: Boolean,
    private val isBlocked: Boolean,
    private val isOnline: Boolean,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onMore: () -> Unit,
    private val footer: String,
    private val isSelected: Boolean,
    private val isEnabled: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Nothing changes between calls, so every invoke passes the same captured values. A first
     * argument that is not a Composer or null, or a second that is not an Int, throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return conversationScreenLambda60(
            title,
            subtitle,
            isMine,
            detail,
            isPinned,
            isMuted,
            isBlocked,
            isOnline,
            onClick,
            onLongClick,
            onSelect,
            onMore,
            footer,
            isSelected,
            isEnabled,
            changed,
            changed1,
            changed2,
            p1 as Composer?,
            p2 as Int
        )
    }
}
