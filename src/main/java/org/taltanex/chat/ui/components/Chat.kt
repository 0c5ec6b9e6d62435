/*
 * Builds the chat UI in Compose: message bubbles with an optional quote and a time/status footer,
 * attachment tiles, the message input bar, reaction chips and a reaction picker. ChatBubble reads
 * the bubble style and palette to choose fill, border and glow. It then stacks quote, body and
 * footer through a three-slot custom layout whose width is capped at a fraction of what its parent
 * offers. The text-only ChatBubble and the stateful Composer are thin wrappers over their fuller
 * overloads, and the stateful Composer keeps the typed text and clears it after each send. The
 * composables do not share state with each other; results leave them only through their callbacks.
 */
package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.LocalBubbleStyle
import org.taltanex.chat.ui.theme.ProvideIceText
import org.taltanex.chat.ui.theme.iceFont

// Width cap = fraction of the ACTUAL available width (parent's maxWidth), read at
// measure time — not the screen width, so it adapts.
private fun Modifier.maxWidthFraction(fraction: Float) = this.layout { m, c ->
    val newMax = if (c.hasBoundedWidth) (c.maxWidth * fraction).roundToInt() else c.maxWidth
    // Only a bounded width can be scaled; with an unbounded width the constraints pass through
    // unchanged and the child takes its natural width. For example, a maxWidth of 400px at
    // fraction 0.78 gives a newMax of 312px.
    val nc = if (c.hasBoundedWidth) {
        // A minimum above the new maximum would make the copied constraints invalid, so it is
        // lowered to the cap: a parent minimum of 400px becomes 312px, while a minimum of 0 stays
        // 0.
        val newMin = min(c.minWidth, newMax)
        c.copy(minWidth = newMin, maxWidth = newMax)
    } else c
    // The node takes exactly the child's measured size, so callers see the capped width, and the
    // child sits at the origin.
    val p = m.measure(nc)
    layout(p.width, p.height) { p.place(0, 0) }
}

/**
 * This is a getter, so the style is rebuilt on each read during composition. The bubble body and
 * the composer's text field both use it, so typed text and sent text look alike.
 */
val BubbleTextStyle: TextStyle
    @Composable get() = iceFont(
        TextStyle(color = Ice.text, fontSize = 14.sp, lineHeight = 22.75.sp))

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
    // The bubble style comes from a composition local, so any enclosing provider can change the
    // look of every bubble below it without passing parameters.
    val style = LocalBubbleStyle.current
    val p = Ice.palette
    val shape = style.shape(own)
    // The fill depends on the style kind. "outline" has none. "solid" composites the own tint over
    // the card color, so the card acts as its backdrop. Every other kind uses the plain own tint
    // or the glass color.
    val fill = when (style.kind) {
        "outline" -> Color.Transparent
        "solid" -> if (own) p.bubbleOwn.compositeOver(p.card) else p.card
        else -> if (own) p.bubbleOwn else p.glass
    }
    // The branch order matters. A highlighted bubble gets the accent border whatever its kind, and
    // only when it is not highlighted does the kind decide: "solid" shows no border line at all.
    val border = when {
        highlighted -> p.accent.copy(alpha = 0.9f)
        style.kind == "solid" -> Color.Transparent
        style.kind == "outline" -> if (own) p.accent.copy(alpha = 0.7f) else p.dim.copy(alpha = 0.6f)
        own -> p.bubbleOwnBorder
        else -> p.line
    }
    // The glow applies only to own bubbles of the literal "glass" kind, and only when the
    // palette's haze is above zero.
    val glow = own && style.kind == "glass" && p.haze > 0f

    // The row spans the full width so that its arrangement can push own bubbles to the right edge
    // and others to the left.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Quote, body and metadata are measured as separate slots and stacked.
        val measurePolicy = remember {
            // This is remembered with no keys because the policy reads only its measurables and
            // constraints, never the composable's parameters. The destructuring takes the three
            // slot lists in the same order as the contents list below.
            MultiContentMeasurePolicy { (quoteMeasurables, bodyMeasurables, metaMeasurables), constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val quotePlaceables = quoteMeasurables.map { it.measure(loose) }
                val bodyPlaceables = bodyMeasurables.map { it.measure(loose) }
                val metaPlaceables = metaMeasurables.map { it.measure(loose) }
                val all = quotePlaceables + bodyPlaceables + metaPlaceables
                // The bubble is as wide as its widest slot, clamped to the incoming range; with no
                // slots at all the width starts from 0.
                val width = (all.maxOfOrNull { it.width } ?: 0)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                // Slots are stacked with no gaps, so the height is the sum of their heights,
                // clamped the same way.
                val height = all.sumOf { it.height }
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {
                    var y = 0
                    (quotePlaceables + bodyPlaceables).forEach {
                        it.placeRelative(0, y)
                        y += it.height
                    }
                    metaPlaceables.forEach {
                        // The footer is right-aligned. With a 200px-wide quote and an 80px footer,
                        // the bubble is 200px wide and the footer goes at x = 120.
                        it.placeRelative(width - it.width, y)
                        y += it.height
                    }
                }
            }
        }
        // Each lambda in contents is one slot; when quote is null its slot emits nothing and
        // yields an empty list. In the modifier chain the width cap comes first, so the bubble's
        // padding and border fall inside the 78% limit. Clip precedes the backgrounds so both
        // fills take the bubble shape, and the highlight tint is layered over the normal fill. An
        // outline-kind bubble draws a 1.5dp border instead of 1dp.
        Layout(
            contents = listOf(
                {
                    // The quote slot is filled only when a quote is given, so plain messages start
                    // straight with the body.
                    if (quote != null) ProvideIceText(true) { BubbleQuoteBlock(quote, onQuoteClick) }
                },
                {
                    ProvideIceText(true) { BubbleBody(content) }
                },
                {
                    ProvideIceText(true) { BubbleFooter(time, own, status, disappearing) }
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

/** The message body: [content] stacked in a column, in the bubble text style. */
@Composable
private fun BubbleBody(content: @Composable ColumnScope.() -> Unit) {
    // Providing the style locally lets a Text inside content pick up the bubble style without
    // being passed a style.
    CompositionLocalProvider(LocalTextStyle provides BubbleTextStyle) { Column(content = content) }
}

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
    /**
     * The text goes into a plain Text so that it takes the bubble style from BubbleBody. This
     * overload never sets onQuoteClick or highlighted, so its quote is not clickable and the
     * bubble is never highlighted.
     */
    ChatBubble(own, time, modifier, status, disappearing, quote) { Text(text) }
}

/** Quoted parent message shown above a reply; tapping it shows the original when [onClick] is set. */
@Composable
fun BubbleQuoteBlock(quote: BubbleQuote, onClick: (() -> Unit)?) {
    // The color is read here, in composition, because the drawBehind lambda below runs in a draw
    // scope and cannot read composable values.
    val soft = Ice.soft
    Column(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .then(
                if (onClick != null) {
                    // Click handling and the Button role are added only when a callback exists, so
                    // a quote without onClick exposes no click action. The earlier clip keeps the
                    // press feedback inside the rounded shape.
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
        // The author and the excerpt are each held to one ellipsized line, so a long quote never
        // grows the bubble by more than two short lines.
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

/** ✓ for sent, ✓✓ for delivered, accent-coloured ✓✓ once read — a hollow dim
 *  circle while sending, and "!" when sending failed. */
@Composable
fun StatusTicks(status: BubbleStatus, modifier: Modifier = Modifier) {
    when (status) {
        // While sending, an outlined 10dp ring stands in for the ticks.
        BubbleStatus.Sending ->
            Box(modifier.size(10.dp).border(1.dp, Ice.dim, CircleShape)
                .semantics { contentDescription = "Sending" })
        BubbleStatus.Failed ->
            Text("!",
                modifier.semantics { contentDescription = "Failed to send" },
                color = Ice.danger, fontSize = 10.sp, lineHeight = 15.sp)
        else -> {
            // In this branch every status other than Sent draws two ticks, which covers Delivered,
            // Read and any other remaining value.
            val double = status != BubbleStatus.Sent
            val tint = if (status == BubbleStatus.Read) Ice.accent else Ice.dim
            val label =
                if (status == BubbleStatus.Read) "Read"
                else if (double) "Delivered" else "Sent"
            // The second tick is offset by 4dp, so two 12dp ticks span 4 + 12 = 16dp; a single
            // tick needs only 12dp.
            Box(modifier.size(if (double) 16.dp else 12.dp, 12.dp)
                .semantics { contentDescription = label }) {
                IceIcon(IceIcons.check, size = 12.dp, tint = tint, strokeWidth = 2f)
                // Both icons sit in the same Box, so the second one overlaps the first, shifted
                // right by its start padding.
                if (double) IceIcon(IceIcons.check, size = 12.dp, tint = tint,
                    strokeWidth = 2f, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}

/** The muted time + tick line under a bubble. */
@Composable
fun BubbleFooter(time: String, own: Boolean, status: BubbleStatus?, disappearing: Boolean) {
    // The row holds the optional timer, the time and the ticks, in that order, 6dp apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A timer icon marks a message that will disappear.
        if (disappearing) {
            IceIcon(IceIcons.timer, size = 11.dp, tint = Ice.dim,
                contentDescription = "Disappearing")
        }
        Text(time, color = Ice.dim, fontSize = 10.sp, lineHeight = 15.sp)
        // Ticks appear only on the sender's own messages and only when a status is known.
        if (own && status != null) StatusTicks(status)
    }
}

// Attachment tile composable: a clickable row that shows a file icon, its name,
// its size and an optional progress bar.
@Composable
fun AttachmentTile(
    fileName: String,
    size: String,
    modifier: Modifier = Modifier,
    progress: Float? = null, // 0..1, shown as a percentage and a bar
    remote: Boolean = false, // peer file: show a download glyph
    onOpen: (() -> Unit)? = null,
) {
    // The progress is clamped, then rounded to a whole percent: 0.456 gives 46, -0.2 gives 0, and
    // a null progress hides both the label and the bar.
    val pct = progress?.let { (it.coerceIn(0f, 1f) * 100).roundToInt() }
    // One interaction source feeds both the pressed state and the clickable, so a press recolors
    // the border. The indication is null, so the border is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(12.dp)
    // widthIn before fillMaxWidth lets the tile fill its parent up to 256dp. The tile can be
    // clicked only when onOpen is set.
    Row(
        modifier = modifier
            .widthIn(max = 256.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Ice.inset)
            .border(1.dp, if (pressed) Ice.accent.copy(alpha = 0.4f) else Ice.line, shape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { onOpen?.invoke() },
                enabled = onOpen != null,
                role = Role.Button,
            )
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                .background(Ice.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { IceIcon(if (remote) IceIcons.download else IceIcons.file, tint = Ice.soft) }
        // The weighted column takes all the width left beside the 40dp icon, so a long file name
        // is ellipsized instead of pushing the tile wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = fileName,
                color = Ice.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                IceIcon(IceIcons.lock, size = 10.dp, tint = Ice.dim)
                // The weight makes the size text take the leftover space, which pushes the
                // percentage to the right end of the line.
                Text(
                    text = size,
                    color = Ice.dim,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                if (pct != null) Text("$pct%", color = Ice.soft, fontSize = 11.sp, lineHeight = 16.sp)
            }
            if (pct != null) {
                Box(
                    modifier = Modifier.padding(top = 4.dp).fillMaxWidth().height(4.dp)
                        .clip(CircleShape).background(Ice.highlight.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill width uses the rounded percentage, so the bar moves in
                    // whole-percent steps and matches the label.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(pct / 100f).clip(CircleShape).background(Ice.accent))
                }
            }
        }
    }
}

/**
 * The input bar where the caller owns the text: value comes in and edits go out through
 * onValueChange. When overlay is given it replaces the attach button and the input pill, but the
 * right-hand action stays. That action is emptyAction while the text is blank and emptyAction
 * exists; otherwise it is the send button.
 */
@Composable
fun Composer(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onCamera: (() -> Unit)? = null,
    placeholder: String = "Encrypted message",
    disabled: Boolean = false,
    onStickers: (() -> Unit)? = null,
    stickersOpen: Boolean = false,
    fieldFocus: FocusRequester? = null,
    emptyAction: (@Composable () -> Unit)? = null,
    overlay: (@Composable RowScope.() -> Unit)? = null,
) {
    // Whitespace-only text never counts as sendable, and disabled blocks sending regardless of the
    // text.
    val canSend = value.isNotBlank() && !disabled
    val fieldSource = remember { MutableInteractionSource() }
    // The focus state from the field's interaction source drives both the glow and the accent
    // border of the pill.
    val focused by fieldSource.collectIsFocusedAsState()
    val pill = CircleShape
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        // The overlay runs in this RowScope, so it can use weight like the pill it replaces.
        if (overlay != null) {
            overlay()
        } else {
            // Attach (+) sits outside the bar, to the left: a plain icon button.
            Box(
                Modifier
                    .size(44.dp)
                    .iceAlpha(if (disabled) 0.4f else 1f)
                    .clip(pill)
                    .border(1.dp, Ice.line, pill)
                    .clickable(enabled = !disabled, role = Role.Button) { onAttach?.invoke() }
                    .semantics { contentDescription = "Attach" },
                contentAlignment = Alignment.Center,
            ) {
                // The attach button stays enabled whenever the bar is not disabled, and a tap
                // calls onAttach only if it is set.
                IceIcon(IceIcons.plus, tint = Ice.soft)
            }
            // the input bar: one pill holding the field + the camera inside.
            // The sticker tile (only when supported) hugs the left corner and is
            // part of the same bar.
            Row(
                Modifier
                    .weight(1f)
                    .iceGlow(pill, Ice.glowSoft, 40.dp, focused)
                    .clip(pill)
                    .background(Ice.surface)
                    .border(1.dp, if (focused) Ice.accent else Ice.line, pill)
                    .padding(
                        start = if (onStickers != null) 6.dp else 16.dp,
                        end = 6.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a sticker button the pill's start padding shrinks from 16dp to 6dp, so the
                // 32dp tile hugs the rounded corner.
                if (onStickers != null) {
                    // A separate interaction source keeps the sticker tint tied to this button's
                    // own presses.
                    val stickerSrc = remember { MutableInteractionSource() }
                    val stickerPressed by stickerSrc.collectIsPressedAsState()
                    Box(
                        Modifier
                            .padding(end = 4.dp)
                            .size(32.dp)
                            .clip(CircleShape)
                            .clickable(interactionSource = stickerSrc, indication = null, enabled = !disabled, role = Role.Button) { onStickers() }
                            .semantics { contentDescription = if (stickersOpen) "Show keyboard" else "Stickers" },
                        contentAlignment = Alignment.Center,
                    ) {
                        IceIcon(
                            if (stickersOpen) StickerIcons.keyboard else StickerIcons.smiley,
                            tint = if (stickerPressed || stickersOpen) Ice.soft else Ice.dim,
                            size = 20.dp,
                        )
                    }
                }
                // inside the ROW scope so its Modifier.weight(1f) is valid.
                ProvideIceText(chat = true) {
                    CompositionLocalProvider(LocalTextSelectionColors provides IceSelectionColors) {
                        // The field grows up to 5 lines. The keyboard's Send action checks canSend
                        // just like the button, so blank text or a disabled bar sends nothing from
                        // the keyboard either.
                        BasicTextField(
                            value = value,
                            onValueChange = onValueChange,
                            enabled = !disabled,
                            interactionSource = fieldSource,
                            textStyle = BubbleTextStyle,
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(Ice.accent),
                            singleLine = false,
                            maxLines = 5,
                            keyboardOptions = KeyboardOptions(
                                imeAction = ImeAction.Send,
                                capitalization = KeyboardCapitalization.None,
                            ),
                            keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 28.dp)
                                .padding(start = 4.dp, end = 4.dp, bottom = 1.dp)
                                .then(if (fieldFocus != null) Modifier.focusRequester(fieldFocus) else Modifier),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder shows only when the value is truly empty; a
                                    // lone space hides it even though sending stays unavailable.
                                    if (value.isEmpty()) BasicText(placeholder, style = BubbleTextStyle.copy(color = Ice.dim))
                                    inner()
                                }
                            },
                        )
                    }
                }
                // camera tucked inside the bar at its right (no ring).
                val camSrc = remember { MutableInteractionSource() }
                // The camera glyph turns brighter only while it is pressed; it has no ring and no
                // indication.
                val camPressed by camSrc.collectIsPressedAsState()
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .clickable(interactionSource = camSrc, indication = null, enabled = !disabled, role = Role.Button) { onCamera?.invoke() }
                        .semantics { contentDescription = "Camera" },
                    contentAlignment = Alignment.Center,
                ) {
                    IceIcon(IceIcons.camera, tint = if (camPressed) Ice.soft else Ice.dim, size = 18.dp)
                }
            }
        }
        // One right-side action: the empty-field action when the field is blank,
        // otherwise the send button.
        if (emptyAction != null && value.isBlank()) {
            // While the text is blank, emptyAction takes the place of the send button entirely.
            emptyAction()
        } else {
            // The same source goes to pressScale and to the clickable, so the scale follows real
            // presses on the button. When nothing can be sent, pressScale gets 0.4f instead of 1f.
            val sendSrc = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(sendSrc, 0.95f, if (canSend) 1f else 0.4f)
                    .iceGlow(CircleShape, enabled = canSend)
                    .clip(CircleShape)
                    .background(Ice.accent)
                    .clickable(interactionSource = sendSrc, indication = null, enabled = canSend, role = Role.Button) { onSend() }
                    .semantics { contentDescription = "Send" },
                contentAlignment = Alignment.Center,
            ) {
                IceIcon(IceIcons.send, tint = Ice.onAccent, size = 18.dp)
            }
        }
    }
}

/** Where the GIF picker was opened from. */
enum class GifOrigin { NONE, KEYBOARD, EMOJI }

/**
 * Each bracket is swapped for its mirror partner, and every other character, as well as the order
 * of characters, stays the same: "a(b]" becomes "a)b[".
 */
internal fun mirrorChars(s: String): String = buildString {
    for (c in s) when (c) {
        '(' -> append(')'); ')' -> append('('); '[' -> append(']'); ']' -> append('[')
        '{' -> append('}'); '}' -> append('{'); '<' -> append('>'); '>' -> append('<')
        else -> append(c)
    }
}

// Stateful input bar: keeps the typed text and hands the trimmed message to onSend.
@Composable
fun Composer(
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onCamera: (() -> Unit)? = null,
    placeholder: String = "Encrypted message",
    disabled: Boolean = false,
) {
    // rememberSaveable keeps a draft across configuration changes, such as rotation.
    var text by rememberSaveable { mutableStateOf("") }
    // The lambda is rebuilt whenever text, disabled or onSend changes, so it always sends the
    // current draft to the current callback.
    val trySend = remember(text, disabled, onSend) {
        {
            // Surrounding whitespace is trimmed: "  hi " is sent as "hi", and "   " is not sent.
            val v = text.trim()
            if (v.isNotEmpty() && !disabled) {
                onSend(v)
                // The draft is cleared only after a successful send, so a blocked send keeps the
                // text.
                text = ""
            }
        }
    }
    // The arguments are positional and follow the fuller overload's order: value, onValueChange,
    // onSend, modifier, onAttach, onCamera, placeholder and disabled. Stickers, focus, emptyAction
    // and overlay keep their defaults.
    Composer(
        text,
        { text = it },
        trySend,
        modifier,
        onAttach,
        onCamera,
        placeholder,
        disabled,
    )
}

/**
 * Shows a row of reaction chips and calls [onTap] with the chip the user taps.
 */
@Composable
fun ReactionPills(
    reactions: List<ReactionChip>,
    own: Boolean,
    onTap: (ReactionChip) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no reactions nothing is emitted, so the row's padding takes no space.
    if (reactions.isEmpty()) return
    Row(
        modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(
            4.dp, if (own) Alignment.End else Alignment.Start,
        ),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips keep the list's order. Own reactions get an accent fill and border, and a tap
        // passes the chip back unchanged.
        reactions.forEach { r ->
            Row(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(
                            if (r.mine) Ice.accent.copy(alpha = 0.22f) else Ice.card.copy(alpha = 0.9f),
                        )
                        .border(
                            1.dp,
                            if (r.mine) Ice.accent.copy(alpha = 0.6f) else Ice.line,
                            CircleShape,
                        )
                        .clickable(role = Role.Button) { onTap(r) }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .semantics {
                            // The label reads, for example, "x 3" for others' reactions and "x 1,
                            // yours. Tap to remove" for one's own.
                            contentDescription =
                                "${r.emoji} ${r.count}" +
                                (if (r.mine) ", yours. Tap to remove" else "")
                        },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(r.emoji, fontSize = 13.sp, lineHeight = 18.sp)
                // A single reaction of one's own shows no number.
                if (r.count > 1 || !r.mine) {
                    // The count is hidden only for an own reaction with a count of 1; others'
                    // reactions always show their number.
                    Text(
                        r.count.toString(),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 16.sp,
                        color = if (r.mine) Ice.soft else Ice.dim,
                    )
                }
            }
        }
    }
}

/**
 * A picker row of emoji; the one equal to selected is highlighted. A tap calls onPick with that
 * emoji whether or not it is already selected, and its label changes to "Remove" for the selected
 * one. Any duplicate of the selected emoji is highlighted too.
 */
@Composable
fun ReactionBar(
    emoji: List<String>,
    selected: String?,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Ice.surface)
            .border(1.dp, Ice.line, CircleShape)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        emoji.forEach { e ->
            val mine = e == selected
            // Each 44dp target is spread out by SpaceBetween, so the gaps grow as the list gets
            // shorter.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (mine) Ice.accent.copy(alpha = 0.25f) else Color.Transparent)
                    .border(1.dp, if (mine) Ice.accent.copy(alpha = 0.7f) else Color.Transparent, CircleShape)
                    .clickable(role = Role.Button) { onPick(e) }
                    .semantics { contentDescription = if (mine) "Remove $e" else "React $e" },
                contentAlignment = Alignment.Center,
            ) { Text(e, fontSize = 22.sp, lineHeight = 26.sp) }
        }
    }
}

/** Small "Forwarded" tag shown above a message. */
@Composable
fun ForwardedLabel(modifier: Modifier = Modifier) {
    // The semantics description is set for accessibility, so screen readers announce "Forwarded
    // message" together with the arrow text.
    Text(
        "↪ Forwarded",
        modifier = modifier
            .padding(bottom = 4.dp)
            .semantics { contentDescription = "Forwarded message" },
        color = Ice.dim, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp,
    )
}
