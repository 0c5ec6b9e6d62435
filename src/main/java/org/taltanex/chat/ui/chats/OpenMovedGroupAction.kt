/*
 * Opens the group named by the target of a moved-group system line.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.data.groups.GroupSystemLine

internal class OpenMovedGroupAction(
    private val onOpenGroup: (String) -> Unit,
    private val line: GroupSystemLine
) : () -> Unit {
    override fun invoke() {
        // line must be GroupSystemLine.Moved; any other subtype throws ClassCastException.
        onOpenGroup((line as GroupSystemLine.Moved).to)
    }
}
