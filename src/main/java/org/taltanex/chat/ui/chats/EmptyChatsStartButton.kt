package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonSize

/**
 * "Start a chat" action shown when there are no chats. Sets [adding] to open
 * the add flow.
 */
@Composable
internal fun EmptyChatsStartButton(adding: MutableState<Boolean>) {
    // Only ever sets the flag to true; nothing in this button resets it.
    IceButton(
        "Start a chat",
        { adding.value = true },
        size = IceButtonSize.Sm,
    )
}
