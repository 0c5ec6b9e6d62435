package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.theme.Ice

/** Header title-actions: search toggle (closing it clears the query) and the
 * new-chat `+`, which opens the new menu. */
@Composable
internal fun ChatsHeaderActions(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    newMenu: MutableState<Boolean>,
) {
    // The flag flips first and the new value is read: closing search empties the query, while
    // opening it keeps the old text.
    RoundIconButton(
        icon = IceIcons.search,
        label = "Search",
        onClick = { searching.value = !searching.value; if (!searching.value) query.value = "" },
        tint = if (searching.value) Ice.accent else Ice.soft,
    )
    // Only opens the menu; this button never closes it.
    RoundIconButton(
        icon = IceIcons.plus,
        label = "New chat or group",
        onClick = { newMenu.value = true },
        filled = true,
    )
}
