/*
 * Shows a toggle that decides whether the chat for peerHex uses the global wallpaper or its own.
 * It reads as checked when own is null. Turning it on stores null for this peer. Turning it off
 * stores a starting wallpaper copied from the global one, unless the global one is of kind
 * "photo".
 */
package org.taltanex.chat.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.theme.Wallpaper

internal class DefaultWallpaperRow(
    private val own: Wallpaper?,
    private val prefs: AppearancePrefs,
    private val context: Context,
    private val peerHex: String,
    private val global: State<Wallpaper>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsRow(
            label = "Use default",
            hint = "The wallpaper from Settings → Appearance",
            trailing = {
                IceToggle(
                    checked = own == null,
                    onCheckedChange = remember(prefs, context, peerHex, global) {
                        { checked -> onDefaultToggled(checked) }
                    },
                    contentDescription = "Use default wallpaper",
                )
            },
        )
    }

    private fun onDefaultToggled(checked: Boolean) {
        if (checked) {
            prefs.setWallpaper(context, peerHex, null)
            return
        }
        val g = global.value
        // A global "photo" wallpaper is not reused here. The seed becomes null, so the line below
        // falls back to a default-constructed Wallpaper.
        val seed = when (g.kind) {
            "photo" -> null
            else -> g
        }
        prefs.setWallpaper(context, peerHex, seed ?: Wallpaper())
    }
}
