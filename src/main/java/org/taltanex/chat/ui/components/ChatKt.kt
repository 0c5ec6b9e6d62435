package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.dp
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.LocalBubbleStyle
import org.taltanex.chat.ui.theme.ProvideIceText

/** A message bubble: optional quote, body and metadata row, aligned by sender. */
@Composable
fun ChatBubble(
    own: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    status: BubbleStatus? = null,
    disappearing: Boolean = false,
    quote: BubbleQuote? = null,
    onQuoteClick: (() -> Unit)? = null,
    highlighted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val style = LocalBubbleStyle.current
    val p = Ice.palette
    val shape = style.shape(own)
    // Any kind other than outline or solid gets the default fill.
    val fill = when (style.kind) {
        "outline" -> Color.Transparent
        "solid" -> if (own) p.bubbleOwn.compositeOver(p.card) else p.card
        else -> if (own) p.bubbleOwn else p.glass
    }
    val border = when {
        // A highlight overrides every style's border, including the transparent one used by the
        // solid kind.
        highlighted -> p.accent.copy(alpha = 0.9f)
        style.kind == "solid" -> Color.Transparent
        style.kind == "outline" -> if (own) p.accent.copy(alpha = 0.7f) else p.dim.copy(alpha = 0.6f)
        own -> p.bubbleOwnBorder
        else -> p.line
    }
    val glow = own && style.kind == "glass" && p.haze > 0f

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Quote, body and metadata are measured as separate slots and stacked.
        val measurePolicy = remember {
            // The three lists arrive in the same order as the contents passed to Layout: quote,
            // body, then metadata.
            MultiContentMeasurePolicy { (quoteMeasurables, bodyMeasurables, metaMeasurables), constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val quotePlaceables = quoteMeasurables.map { it.measure(loose) }
                val bodyPlaceables = bodyMeasurables.map { it.measure(loose) }
                val metaPlaceables = metaMeasurables.map { it.measure(loose) }
                val all = quotePlaceables + bodyPlaceables + metaPlaceables
                // The widest slot sets the bubble width, or 0 when every slot is empty, such as a
                // null quote with empty body and metadata.
                val width = (all.maxOfOrNull { it.width } ?: 0)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = all.sumOf { it.height }
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {
                    var y = 0
                    (quotePlaceables + bodyPlaceables).forEach {
                        it.placeRelative(0, y)
                        y += it.height
                    }
                    metaPlaceables.forEach {
                        // Metadata is right-aligned in the shared width. With width 200 and
                        // metadata 60 wide, it is placed at x = 140.
                        it.placeRelative(width - it.width, y)
                        y += it.height
                    }
                }
            }
        }
        // Clipping comes before both backgrounds so the fills follow the bubble shape. Padding
        // comes last, so it sits inside the border.
        Layout(
            contents = listOf(
                {
                    if (quote != null) ProvideIceText(true) { QuoteBlock(quote, onQuoteClick) }
                },
                {
                    ProvideIceText(true) { BubbleBody(content) }
                },
                {
                    ProvideIceText(true) { BubbleMeta(time, own, status, disappearing) }
                },
            ),
            modifier = Modifier
                .maxWidthFraction(0.78f)
                .iceGlow(shape, p.accent.copy(alpha = 0.12f), 12.dp, glow)
                .clip(shape)
                .background(fill)
                .background(if (highlighted) p.accent.copy(alpha = 0.25f) else Color.Transparent)
                .border(if (style.kind == "outline") 1.5.dp else 1.dp, border, shape)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            measurePolicy = measurePolicy,
        )
    }
}
