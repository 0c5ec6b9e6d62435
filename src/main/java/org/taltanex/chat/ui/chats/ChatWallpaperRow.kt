package org.taltanex.chat.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltanex.chat.ui.components.IceIcons

/** The "Chat wallpaper" row; tapping it sets [wallpaper] to true. */
@Composable
internal fun ColumnScope.ChatWallpaperRow(wallpaper: MutableState<Boolean>) {
    // Tapping only sets the flag to true. This row never sets it back to false.
    ProfileRow(IceIcons.image, "Chat wallpaper", { wallpaper.value = true })
}
