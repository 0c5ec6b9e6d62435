package org.taltanex.chat.ui.chats

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the sticker panel is open, and whether it is in search mode.
 */
@Stable
class StickerPanelState {
    var open by mutableStateOf(false)
        internal set

    internal var searching by mutableStateOf(false)

    /**
     * Clears searching too, so the panel always reopens outside search mode.
     */
    fun close() { open = false; searching = false }
}
