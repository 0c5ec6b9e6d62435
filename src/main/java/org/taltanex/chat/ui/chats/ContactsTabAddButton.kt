/*
 * Draws a small button whose only effect is setting the shared adding flag to true; nothing here
 * resets it.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonSize

internal class ContactsTabAddButton(
    private val adding: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        IceButton(text = "Add contact", onClick = { adding.value = true }, size = IceButtonSize.Sm)
    }
}
