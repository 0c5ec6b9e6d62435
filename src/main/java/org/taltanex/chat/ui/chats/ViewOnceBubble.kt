package org.taltanex.chat.ui.chats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.taltanex.chat.core.Message
import org.taltanex.chat.core.MessageStatus
import org.taltanex.chat.ui.components.BubbleStatus
import org.taltanex.chat.ui.components.ChatBubble
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.iceAlpha
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

/**
 * What kind of media a view-once message holds, judged by its first attachment. Falls back to
 * [ViewOnceKind.Media] when there is no attachment or its type is neither image nor video.
 */
internal fun viewOnceKindOf(m: Message): ViewOnceKind {
    // Only the first attachment decides the kind. Any further attachments are ignored.
    val a = m.attachments.firstOrNull() ?: return ViewOnceKind.Media
    return when {
        // The voice flag is checked before the content type, so a voice attachment is Voice
        // whatever its type.
        a.voice                            -> ViewOnceKind.Voice
        a.contentType.startsWith("image/") -> ViewOnceKind.Photo
        a.contentType.startsWith("video/") -> ViewOnceKind.Video
        else                               -> ViewOnceKind.Media
    }
}

/**
 * This gives the label of the kind from viewOnceKindOf, as a plain string.
 */
internal fun viewOnceKindLabel(m: Message): String = viewOnceKindOf(m).label

/* ─────────── The composer "view once" toggle button ─────────── */

/**
 * The view-once toggle button shown in the composer. When **off** it shows the dashed-ring
 * [ViewOnceIcon] in the muted tint inside an outlined circle; when **on** the circle fills with the
 * accent and shows a solid ring around the 1. A tappable control that announces itself as a switch.
 */
@Composable
internal fun ViewOnceToggle(
    on: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    offTint: Color = Ice.soft,
    offBorder: Color = Ice.line,
) = Box(
    modifier
        .size(size)
        .clip(CircleShape)
        .background(if (on) Ice.accent else Color.Transparent)
        .border(1.dp, if (on) Ice.accent else offBorder, CircleShape)
        .toggleable(value = on, role = Role.Switch, onValueChange = onChange)
        .semantics {
            // toggleable already reports the Switch role and its value. These strings add the name
            // and a spoken meaning for each state.
            contentDescription = "View once"
            stateDescription = if (on) "On: they can open it one time" else "Off"
        },
    contentAlignment = Alignment.Center,
) {
    if (on) {
        // On: a solid ring with the 1, both in the on-accent colour over the accent fill.
        Box(
            Modifier.size(size * 0.56f).border(1.6.dp, Ice.onAccent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The text scales with the toggle. At the default 44 dp the 1 is 13.2 sp on a 15.84 sp
            // line.
            Text("1", color = Ice.onAccent, fontSize = (size.value * 0.30f).sp,
                    fontWeight = FontWeight.Bold, lineHeight = (size.value * 0.36f).sp)
        }
    } else {
        // Off → the hollow dashed ring in the muted tint.
        ViewOnceIcon(filled = false, size = size * 0.56f, color = offTint)
    }
}

/**
 * Whether the view-once tip should be showing: true for 2.6 seconds after [on] turns on, false
 * when it turns off. Nothing is shown on the initial composition.
 */
@Composable
internal fun rememberViewOnceHint(on: Boolean): Boolean {
    var shown by remember { mutableStateOf(false) }
    var first by remember { mutableStateOf(true) }   // suppress the hint on the initial composition
    LaunchedEffect(on) {
        // The effect also runs once for the starting value of on. Skipping that run keeps the tip
        // hidden when the composer first appears with view-once already on.
        if (first) { first = false; return@LaunchedEffect }
        shown = on
        // A change of on cancels this effect, delay included. Turning it off hides the tip at
        // once, and turning it on again restarts the full 2.6 seconds.
        if (on) { delay(2600); shown = false }        // the "on" tip hides itself after a while
    }
    return shown
}

// Alpha of a bubble whose view-once message has been opened or has expired.
private const val SPENT_BUBBLE_ALPHA = 0.6f

/**
 * The **view-once glyph**: a bold "1" centred in a circle. Drawn as a dashed ring when not
 * [filled], or as a solid disc when [filled]. The 1 takes [numberColor] if given, otherwise the
 * background colour on a filled disc and [color] on a ring. Hidden from accessibility services.
 */
@Composable
internal fun ViewOnceIcon(
    filled: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    color: Color = Ice.soft,
    numberColor: Color? = null,
) {
    // The glyph carries no semantics of its own. The toggle and the bubble describe it in their
    // own semantics.
    Box(modifier.size(size).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is 9% of the smaller side, never below 1.2 px. At 52 px the stroke is
            // 4.68 px.
            val stroke = (this.size.minDimension * 0.09f).coerceAtLeast(1.2f)   // ring weight, scaled to the icon
            // The circle is stroked on its centre line, so pulling the radius in by half the
            // stroke puts the outer edge exactly on the box edge. At 52 px, r = 26 - 2.34 = 23.66.
            val r = this.size.minDimension / 2f - stroke / 2f                    // keep the ring inside the Box
            if (filled) {
                // r + stroke/2 equals half the smaller side, so the disc fills the box to the same
                // outer edge the ring would.
                drawCircle(color = color, radius = r + stroke / 2f)    // a solid disc behind the 1
            } else {
                // Dashed outline: 16 dash periods around the ring, each 62% dash and 38% gap.
                val perDash = (2 * Math.PI * r).toFloat() / 16f
                drawCircle(color = color, radius = r, style = Stroke(
                    width = stroke,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(perDash * 0.62f, perDash * 0.38f))))
            }
        }
        // An explicit numberColor always wins. On a filled disc the 1 otherwise takes the
        // background colour, so it reads as cut out of the disc.
        Text("1", color = numberColor ?: if (filled) Ice.bg else color,
             fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.Bold,
             lineHeight = (size.value * 0.6f).sp)
    }
}

/* ─────────── The composer "view once" tip ─────────── */

@Composable
internal fun ViewOnceHint(
    visible: Boolean,
    modifier: Modifier = Modifier,
    text: String = "View once: they can open it one time",
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
        exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 3 }),
    ) {
        // A small rounded chip: the filled accent glyph, then the note in the text colour.
        Row(
            Modifier
                .clip(CircleShape)
                .background(Ice.card.copy(alpha = .97f))
                .border(1.dp, Ice.accent.copy(alpha = .55f), CircleShape)
                .padding(start = 8.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On the filled disc, numberColor keeps the 1 in the on-accent colour rather than the
            // background colour.
            ViewOnceIcon(filled = true, size = 18.dp, color = Ice.accent, numberColor = Ice.onAccent)
            Text(text, color = Ice.text, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, lineHeight = 16.sp)
        }
    }
}

/* ─────────── The view-once bubble ─────────── */

/** The view-once **bubble** states — the lifecycle of a message that can be opened one time. */
internal enum class ViewOnceState {
    Sealed,    // incoming, not yet opened → tapping opens it
    Waiting,   // outgoing, the recipient hasn't opened it yet
    Opened,    // opened — dim, "Opened"
    Expired,   // expired — dim, "Expired"
}

/** A **view-once** bubble for [m]. Only an incoming, not yet opened message is tappable; the tap
 *  calls [onOpen]. Outgoing messages still waiting show the send status while sending or failed. */
@Composable internal fun ViewOnceBubble(m: Message, onOpen: () -> Unit) {
    // Order matters. Expired wins over opened, and opened wins over outgoing, so a sent message
    // the recipient has opened shows Opened, not Waiting. Only an incoming message that is neither
    // viewed nor expired is Sealed.
    val state = when {
        m.viewOnceExpired -> ViewOnceState.Expired
        m.viewedAt != null -> ViewOnceState.Opened
        m.outgoing        -> ViewOnceState.Waiting
        else              -> ViewOnceState.Sealed
    }
    val kind = viewOnceKindOf(m)
    // Only SENDING and FAILED produce text. Every other status leaves the status line to the
    // state.
    val sending: String? = when (m.status) {
        MessageStatus.SENDING -> "Sending…"
        MessageStatus.FAILED  -> "Not sent"
        else                  -> null
    }
    // onOpen is passed only while Sealed. Every other state gets null, which leaves the row
    // without a click handler, so an opened, expired or outgoing bubble can never be opened again
    // from here.
    ViewOnceBubbleLayout(kind, state, onOpen = onOpen.takeIf { state == ViewOnceState.Sealed }, sending = sending)
}

/** Stateless, previewable core of the view-once bubble: the glyph, the kind icon + label, and a
 *  status line ("Tap to view"/"Tap to play", "Not opened yet", "Opened", "Expired").
 *  [sending] replaces the status line in the waiting state only; when null it reads "Not opened yet". */
@Composable internal fun ViewOnceBubbleLayout(
    kind: ViewOnceKind, state: ViewOnceState, onOpen: (() -> Unit)? = null, sending: String? = null,
) {
    val sealed = state == ViewOnceState.Sealed
    // done covers both spent states. It drives the reduced alpha, the dim kind icon and the dim
    // ring.
    val done = state == ViewOnceState.Opened || state == ViewOnceState.Expired
    val accent = Ice.accent

    val statusLine = when (state) {
        ViewOnceState.Sealed  -> if (kind == ViewOnceKind.Voice) "Tap to play" else "Tap to view"
        // sending replaces the line only in Waiting. In the other states it is ignored even when
        // set.
        ViewOnceState.Waiting -> sending ?: "Not opened yet"
        ViewOnceState.Opened  -> "Opened"
        ViewOnceState.Expired -> "Expired"
    }
    val kindIcon = when (kind) {
        ViewOnceKind.Photo -> IceIcons.image
        ViewOnceKind.Video -> IceIcons.video
        ViewOnceKind.Voice -> IceIcons.mic
        ViewOnceKind.Media -> IceIcons.file
    }

    Row(
        Modifier
            .widthIn(min = 176.dp, max = 240.dp)
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (sealed) accent.copy(alpha = .14f) else Ice.highlight.copy(alpha = .05f))
            .border(1.dp, if (sealed) accent.copy(alpha = .5f) else Ice.line, RoundedCornerShape(12.dp))
            .then(onOpen?.let { Modifier.clickable(
                // The whole row is one button with a named action.
                onClickLabel = if (kind == ViewOnceKind.Voice) "Play" else "View",
                role = Role.Button, onClick = it) } ?: Modifier)
            .semantics(mergeDescendants = true) {
                // Descendants are merged and this description set, so the row is announced as one
                // item: the kind and the same status line shown on screen.
                contentDescription = "View-once ${kind.label.lowercase()}, $statusLine"
            }
            .padding(start = 8.dp, top = 7.dp, end = 14.dp, bottom = 7.dp)
            .iceAlpha(if (done) SPENT_BUBBLE_ALPHA else 1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The view-once glyph on a circle tinted with the accent while sealed; the glyph is filled
        // only once the message has been opened.
        Box(
            Modifier.size(38.dp).clip(CircleShape)
                .background(if (sealed) accent.copy(alpha = .18f) else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // Only Opened gets the solid disc. Expired keeps the dashed ring, dimmed like Opened.
            ViewOnceIcon(
                filled = state == ViewOnceState.Opened,
                size = 26.dp,
                color = when (state) {
                    ViewOnceState.Sealed -> accent                                 // waiting to be opened
                    ViewOnceState.Waiting -> Ice.soft                               // sent, not opened yet
                    else -> Ice.dim                                          // opened / expired
                },
            )
        }
        // fill = false lets the text column take at most the width left over without stretching to
        // it. Inside the 240 dp cap a long label then ellipsizes instead of widening the row.
        Column(Modifier.weight(1f, fill = false)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Decorative — the label carries the kind.
                IceIcon(kindIcon, size = 14.dp, tint = if (done) Ice.dim else Ice.soft)
                Text(kind.label, color = Ice.text,
                            fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(statusLine,
                        color = if (sealed) Ice.soft else Ice.dim,
                        fontSize = 12.sp,
                        fontWeight = if (sealed) FontWeight.Medium else FontWeight.Normal,
                        lineHeight = 16.sp,
                        maxLines = 1)
        }
    }
}

// Previews — a conversation frame with view-once bubbles across all four states, then the composer
// toggle in OFF and ON next to the tip; both palettes.
@Preview(name="ViewOnce · frame", widthDp=340)
@Composable internal fun ViewOnceBubblesSample() = Column(Modifier.width(340.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // Incoming view-once bubbles, across the states and kinds.
    ChatBubble(own = false, time = "12:01") { ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Sealed, {}) }
    ChatBubble(own = false, time = "12:02") { ViewOnceBubbleLayout(ViewOnceKind.Voice, ViewOnceState.Sealed, {}) }
    ChatBubble(own = false, time = "12:03") { ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Opened) }
    ChatBubble(own = false, time = "12:04") { ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Expired) }
    // Outgoing waiting, with the bubble's own delivery status (sending / delivered / read).
    ChatBubble(own = true, time = "12:05", status = BubbleStatus.Sending) { ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Waiting, sending = "Sending…") }
    ChatBubble(own = true, time = "12:06", status = BubbleStatus.Delivered) { ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Waiting) }
    ChatBubble(own = true, time = "12:07", status = BubbleStatus.Read) { ViewOnceBubbleLayout(ViewOnceKind.Voice, ViewOnceState.Waiting) }
    ChatBubble(own = true, time = "12:08", status = BubbleStatus.Delivered) { ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Waiting) }
    // The toggle OFF and ON, with its tip.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ViewOnceToggle(on = false, onChange = {})
        ViewOnceToggle(on = true, onChange = {})
        ViewOnceHint(visible = true)
    }
}
/**
 * Both previews render the same sample, one per palette.
 */
@Preview(name="ViewOnce · Dark", widthDp=344)
@Composable private fun ViewOnceBubblesDarkPreview() = IceChatTheme(appearance = IceAppearance(IcePalettes.ice)) { ViewOnceBubblesSample() }

@Preview(name="ViewOnce · Glacier", widthDp=344)
@Composable private fun ViewOnceBubblesGlacierPreview() = IceChatTheme(appearance = IceAppearance(IcePalettes.glacier)) { ViewOnceBubblesSample() }
