/*
 * Draws a fixed sticker-panel layout as a composable function object: a search field on top, a
 * grid of sample stickers below it, and a tab strip at the bottom. Every callback is a no-op, so
 * only the grid's scroll position is remembered.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.taltanex.chat.ui.theme.Ice

// Preview content: search field, a grid of sample stickers and an empty tab bar.
internal object StickerPanelLambda2 : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxSize().background(Ice.surface), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            StickerSearchField(query = "lol", onQueryChange = {}, onClose = {}, modifier = Modifier.padding(12.dp))
            // weight(1f) gives the grid whatever height is left once the search field and tabs are
            // measured, which keeps the tabs at the bottom.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // take(3) returns the whole list without error if PreviewStickers holds fewer than
                // three items.
                StickerGrid(
                    stickers = PreviewStickers.take(3),
                    gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState(),
                    onOpenPack = {},
                    onStickerClick = {},
                )
            }
            StickerTabs(
                packs = emptyList(),
                activePackId = "\u0000recent",
                onPackClick = {},
            )
        }
    }
}
