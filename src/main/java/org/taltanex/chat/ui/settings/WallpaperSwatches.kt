/*
 * Adds one swatch per colour in Wallpaper.solids to a flow row. A swatch is selected when w.value
 * equals that colour's hex string. Clicking one passes onChange a copy of w whose value is that
 * hex.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import org.taltanex.chat.ui.theme.Wallpaper

internal class WallpaperSwatches(
    private val w: Wallpaper,
    private val onChange: (Wallpaper) -> Unit,
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        Wallpaper.solids.forEach { col ->
            val hex = Integer.toHexString(col.toArgb())
            Swatch(
                color = col,
                selected = w.value == hex,
                contentDescription = "Wallpaper colour",
                onClick = remember(onChange, w, hex) { { onChange(w.copy(value = hex)) } },
            )
        }
    }
}
