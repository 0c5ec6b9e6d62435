/*
 * Renders the contacts tab's two header buttons, writing into state holders shared with the
 * caller: one toggles search mode and the other sets the adding flag.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.theme.Ice

internal class ContactsTabActions(
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val adding: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        RoundIconButton(
            icon = IceIcons.search,
            label = "Search",
            onClick = {
                searching.value = !searching.value
                if (!searching.value) query.value = ""
            },
            tint = if (searching.value) Ice.accent else Ice.soft,
        )
        RoundIconButton(icon = IceIcons.plus, label = "Add contact", onClick = { adding.value = true }, filled = true)
    }
}
