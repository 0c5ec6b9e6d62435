/*
 * On each call, passes the captured who string to onOpenMember.
 */
package org.taltanex.chat.ui.chats

internal class OpenMemberAction(
    private val onOpenMember: (String) -> Unit,
    private val who: String
) : () -> Unit {
    override fun invoke() {
        onOpenMember(who)
    }
}
