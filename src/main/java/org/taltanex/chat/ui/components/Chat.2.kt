package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice

/** A quote preview: the author line and a one-line excerpt of the quoted message. */
data class BubbleQuote(val author: String, val text: String)

/** Chat bubble whose body is a plain text message. */
@Composable
fun ChatBubble(
    text: String,
    own: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    status: BubbleStatus? = null,
    disappearing: Boolean = false,
    quote: BubbleQuote? = null,
) {
    ChatBubble(own, time, modifier, status, disappearing, quote) { Text(text) }
}

/** Quoted parent message shown above a reply; tapping it shows the original when [onClick] is set. */
@Composable
fun BubbleQuoteBlock(quote: BubbleQuote, onClick: (() -> Unit)?) {
    // Read during composition so the draw lambda below captures a plain value instead of reading
    // Ice.soft in the draw phase.
    val soft = Ice.soft
    // Modifier order matters: clip comes first so the ripple and fill keep the rounded corners,
    // the bar draws after the fill so it sits on top, and padding comes last so the fill and bar
    // span the padded height.
    Column(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .then(
                if (onClick != null) {
                    // Only tappable quotes get a click target, so a quote without a handler shows
                    // no ripple and is not announced as a button.
                    Modifier.clickable(
                        onClickLabel = "Show the original message",
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                }
            )
            .background(Ice.inset)
            // Thin accent bar along the leading edge
            .drawBehind { drawRect(soft, Offset.Zero, Size(2.dp.toPx(), size.height)) }
            .padding(start = 12.dp, top = 6.dp, end = 10.dp, bottom = 6.dp)
    ) {
        // Both lines are capped at one line with an ellipsis, so the block stays two lines tall
        // whatever the quote length.
        Text(
            quote.author,
            color = Ice.soft,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            quote.text,
            color = Ice.text.copy(alpha = 0.7f),
            fontSize = 12.sp,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
