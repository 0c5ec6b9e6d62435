/*
 * Shows one message in focus over the room, with a quick-reaction bar and, in full mode, a
 * scrollable copy of the bubble and an action menu. MessageFocusOverlay turns changes in
 * state.visible and state.opened into an open or close animation of state.progress, and calls
 * state.finishClose only after a close animation has run to its end. focusBlur, the scrim, the
 * bubble scale and popIn all read that same progress, so the pieces fade and grow together.
 * FocusLayout measures the bubble, bar and menu slots in that order and places them around the
 * anchor rect, shifted into the overlay's own coordinates. Reaction picks and menu actions are
 * passed to state.close as callbacks, and a back press, a tap outside or a message that has
 * vanished closes the overlay.
 */
package org.taltanex.chat.ui.chats

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import org.taltanex.chat.core.Message
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.ReactionBar
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.theme.Ice

/**
 * Focused message view: the selected message stays in place over a dimmed room
 * (blurred as well on API 31+ via [focusBlur]), with a quick-reaction bar and a menu of further actions.
 *
 * [state] owns the message, anchor and open progress. [bubble] draws the message at its row width
 * (so it never reflows); reactions arrive live via [live] so the strip reflects taps instantly.
 */

private val VIEW_ONCE_ACTIONS = setOf("Reply", "Delete")

/** View-once messages only offer the actions in [VIEW_ONCE_ACTIONS]. */
fun List<FocusAction>.allowedFor(m: Message): List<FocusAction> =
    if (!m.viewOnce) this else filter { it.label in VIEW_ONCE_ACTIONS }

/**
 * Tween durations in milliseconds: opening runs 180 ms and closing runs 150 ms, both with
 * FastOutSlowInEasing.
 */
private const val OPEN_MS = 180
private const val CLOSE_MS = 150

/**
 * Blurs the room behind the overlay while the full menu is open (API 31+ only),
 * scaled by the open progress.
 */
fun Modifier.focusBlur(state: MessageFocusState): Modifier =
    if (state.full && Build.VERSION.SDK_INT >= 31) graphicsLayer {
        // The blur radius grows in step with the open progress, up to 20dp when fully open; at
        // progress 0.5 on a density-2 screen it is 20px.
        val r = 20.dp.toPx() * state.progress.value
        // A radius under half a pixel removes the effect entirely, so at the start of opening and
        // the end of closing no blur is set.
        renderEffect = if (r > 0.5f) BlurEffect(r, r, TileMode.Clamp) else null
    } else this

@Composable
fun MessageFocusOverlay(
    state: MessageFocusState,
    reactions: List<String>,
    live: (Long) -> Message?,
    canReact: (Message) -> Boolean,
    actions: (Message) -> List<FocusAction>,
    onReact: (Message, String?) -> Unit,
    bubble: @Composable (Message) -> Unit,
) {
    // The overlay's offset within the root, refreshed on each layout; the anchor is shifted by
    // minus this value, so an anchor top at y=400 with the overlay at y=24 is placed at y=376.
    var origin by remember { mutableStateOf(Offset.Zero) }
    val shown = state.message

    // Runs the open or close animation whenever visibility changes or the focus is reopened.
    LaunchedEffect(state.visible, state.opened) {
        // Without a message there is nothing to animate, and finishClose is not called either.
        if (state.message == null) return@LaunchedEffect
        if (state.visible) {
            // Snapping to 0 first makes a reopen, which changes only state.opened, replay the
            // whole open animation even when progress already sits at 1.
            state.progress.snapTo(0f)
            state.progress.animateTo(1f, tween(OPEN_MS, easing = FastOutSlowInEasing))
        } else {
            state.progress.animateTo(0f, tween(CLOSE_MS, easing = FastOutSlowInEasing))
            // If the effect is cancelled by a key change mid-close, animateTo throws a
            // cancellation and this line is skipped, so only a close that finishes reaches
            // finishClose.
            state.finishClose()
        }
    }
    // Back is consumed only while visible, so during the close animation back presses pass on to
    // other handlers.
    BackHandler(enabled = shown != null && state.visible) { state.close() }

    Box(modifier = Modifier
        .fillMaxSize()
        .onGloballyPositioned { origin = it.positionInRoot() }
    ) {
        // The outer box stays in the tree even when empty, so origin stays current for the next
        // time a message is focused.
        if (shown == null) return@Box

        // Observe the live message; if it disappeared, close.
        val m = live(shown.id)
        // Keyed on whether the message is missing, so close runs once when it disappears rather
        // than on every recomposition.
        LaunchedEffect(m == null) { if (m == null) state.close() }
        // Falls back to the snapshot in state so the bubble can still be drawn while the overlay
        // closes.
        val msg = m ?: shown
        val full = state.full
        // The emoji of the first reaction flagged as mine, or null when the user has not reacted.
        val mine = msg.reactions.firstOrNull { it.mine }?.emoji
        val react = canReact(msg)
        // Tapping the emoji already chosen sends null to remove it: with mine = "👍", tapping 👍
        // sends null and tapping ❤ sends "❤".
        val pick: (String) -> Unit = { e ->
            state.close { onReact(msg, if (e == mine) null else e) }
        }

        // The scrim only dims in full mode, and more heavily where the room can't be blurred.
        val scrim = if (!full) 0f else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 0.35f else 0.7f
        // Tapping outside the pieces closes the overlay.
        Box(Modifier.fillMaxSize()
            .graphicsLayer { alpha = state.progress.value }
            .background(Color.Black.copy(alpha = scrim))
            .pointerInput(Unit) {
                // Each gesture starts at a first press; waitForUpOrCancellation returns null when
                // the pointer is cancelled, so only a completed tap closes the overlay.
                awaitEachGesture {
                    awaitFirstDown()
                    if (waitForUpOrCancellation() != null) state.close()
                }
            }
            .semantics(mergeDescendants = false) { contentDescription = "Close" })

        val anchor = state.anchor.translate(-origin)
        val own = msg.outgoing
        // Actions are requested only in full mode; otherwise the list stays empty and the menu
        // slot draws nothing.
        val acts = if (full) actions(msg) else emptyList()

        FocusLayout(
            anchor = anchor, own = own, full = full,
            bubble = {
                if (full) {
                    val scroll = rememberScrollState()
                    Box(
                        Modifier
                            .graphicsLayer {
                                // The bubble grows by up to 3% at full progress, scaled from the
                                // side its row hugs: the right edge for outgoing messages, the
                                // left for others.
                                val s = 1f + 0.03f * state.progress.value
                                scaleX = s; scaleY = s
                                transformOrigin = TransformOrigin(if (own) 1f else 0f, 0.5f)
                                // Offscreen so the DstIn fades below only mask this layer.
                                compositingStrategy = CompositingStrategy.Offscreen
                            }
                            // Fade the top and bottom edges of a scrolled long message
                            // instead of clipping text hard.
                            .drawWithContent {
                                drawContent()
                                val fade = 24.dp.toPx()
                                // The bottom edge fades only while there is more content below
                                // (value below maxValue); DstIn keeps the layer's pixels only
                                // where the gradient is opaque.
                                if (scroll.value < scroll.maxValue) {
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            listOf(Color.Black, Color.Transparent),
                                            startY = size.height - fade, endY = size.height),
                                        topLeft = Offset(0f, size.height - fade),
                                        blendMode = BlendMode.DstIn)
                                }
                                // The top edge fades only after the user has scrolled down from
                                // the start.
                                if (scroll.value > 0) {
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            listOf(Color.Transparent, Color.Black),
                                            startY = 0f, endY = fade),
                                        size = Size(size.width, fade),
                                        blendMode = BlendMode.DstIn)
                                }
                            }
                            .verticalScroll(scroll),
                    ) { bubble(msg) }
                }
            },
            bar = {
                if (react || !full) Row(
                    modifier = Modifier.popIn(state, own, fromBelow = false),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Reactions only where allowed; the plus opens the full menu.
                    if (react) ReactionBar(reactions, mine, pick, Modifier.width(248.dp))
                    // The plus button appears only outside full mode; tapping it switches the
                    // overlay to the full menu for this message.
                    if (!full) PlusButton { state.openFull(msg) }
                }
            },
            menu = {
                if (full && acts.isNotEmpty()) ActionMenu(
                    acts, Modifier.popIn(state, own, fromBelow = true),
                ) { a -> state.close(a.onClick) }
            },
        )
    }
}

/**
 * Fades a piece in and scales it from 0.85 to 1 with progress (0.4 gives 0.91), growing from the
 * edge nearest the bubble: the bar's bottom, the menu's top, and the side of the message's owner.
 */
private fun Modifier.popIn(state: MessageFocusState, own: Boolean, fromBelow: Boolean): Modifier =
    graphicsLayer {
        val p = state.progress.value
        alpha = p
        val s = 0.85f + 0.15f * p
        scaleX = s; scaleY = s
        transformOrigin = TransformOrigin(if (own) 1f else 0f, if (fromBelow) 0f else 1f)
    }

/**
 * Places the bubble, reaction bar and menu around the anchor, inside the safe-drawing insets.
 * Outside full mode only the bar is placed, above the anchor or below it if there is no room.
 */
@Composable
private fun FocusLayout(
    anchor: Rect,
    own: Boolean,
    full: Boolean,
    bubble: @Composable () -> Unit,
    bar: @Composable () -> Unit,
    menu: @Composable () -> Unit,
) {
    // Insets are read here and used as a remember key, so the measure policy is rebuilt whenever
    // they change.
    val insets = WindowInsets.safeDrawing
    Layout(
        contents = listOf(bubble, bar, menu),
        modifier = Modifier.fillMaxSize(),
        measurePolicy = remember(anchor, own, full, insets) {
            // ms holds the measurables of the three slots in the order of contents: bubble, bar,
            // menu.
            MultiContentMeasurePolicy { ms, cs ->
                val w = cs.maxWidth
                val h = cs.maxHeight
                val margin = 8.dp.roundToPx()
                val gap = 8.dp.roundToPx()
                val top = insets.getTop(this) + margin
                val bottom = h - insets.getBottom(this) - margin
                // The bar and menu may be as wide as the screen less both margins and as tall as
                // the space between the insets; max keeps the height from going negative.
                val loose = Constraints(maxWidth = w - margin * 2, maxHeight = max(0, bottom - top))
                val barP = ms[1].firstOrNull()?.measure(loose)
                val menuP = ms[2].firstOrNull()?.measure(loose)
                val barH = barP?.height ?: 0
                val menuH = menuP?.height ?: 0
                // The bubble keeps its row width so it doesn't reflow on open.
                val rowW = anchor.width.roundToInt().coerceIn(0, w)
                // The bubble gets whatever height the bar, menu and two gaps leave, but never less
                // than 96dp: with 800px of space, a 100px bar, a 300px menu and 16px gaps it gets
                // 368px.
                val roomForBubble = max(bottom - top - barH - menuH - gap * 2, 96.dp.roundToPx())
                val bubbleP = ms[0].firstOrNull()?.measure(Constraints(
                    minWidth = rowW, maxWidth = rowW, maxHeight = max(0, roomForBubble)))

                // Outgoing pieces align their right edge with the anchor's right edge, and others
                // align their left edges; the clamp keeps them inside the margins, and the max
                // pins a piece wider than the space to the left margin.
                fun xFor(width: Int) = (if (own) anchor.right.roundToInt() - width else anchor.left.roundToInt())
                    .coerceIn(margin, max(margin, w - margin - width))

                layout(w, h) {
                    if (full && bubbleP != null) {
                        val bh = bubbleP.height
                        val minY = top + barH + (if (barH > 0) gap else 0)
                        val maxY = bottom - menuH - (if (menuH > 0) gap else 0) - bh
                        // The bubble stays at its row's top unless that would collide with the bar
                        // or menu; if it is too tall to fit (minY 200, maxY 150), max makes it sit
                        // at minY.
                        val y = anchor.top.roundToInt().coerceIn(minY, max(minY, maxY))
                        // The bubble's x is the anchor's left edge without clamping, since it
                        // keeps the row's width.
                        bubbleP.place(anchor.left.roundToInt(), y)
                        barP?.place(xFor(barP.width), y - gap - barP.height)
                        // The menu sits just below the bubble but is pulled up so it never passes
                        // the bottom inset, and it may then overlap the bubble.
                        menuP?.place(xFor(menuP.width), min(y + bh + gap, bottom - menuH))
                    } else if (barP != null) {
                        // Bar above the anchor, or below it if there's no room.
                        val above = anchor.top.roundToInt() - gap - barP.height
                        // With the anchor top at 120, a gap of 16, a 100px bar and a top inset
                        // line of 60, the bar would start at 4, so it goes below the anchor
                        // instead, clamped above the bottom.
                        val y = if (above >= top) above else min(anchor.bottom.roundToInt() + gap, bottom - barP.height)
                        barP.place(xFor(barP.width), y)
                    }
                }
            }
        },
    )
}

/** Opens the full action menu. */
@Composable
private fun PlusButton(onClick: () -> Unit) {
    // A 44dp circular button with an outline, announced to accessibility services as "More
    // actions".
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(Ice.surface)
            .border(1.dp, Ice.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "More actions" },
        contentAlignment = Alignment.Center,
    ) { IceIcon(IceIcons.plus, size = 18.dp, tint = Ice.soft) }
}

/** Vertical list of actions; dangerous ones are tinted. */
@Composable
private fun ActionMenu(actions: List<FocusAction>, modifier: Modifier, onPick: (FocusAction) -> Unit) {
    // A 224dp-wide card with 16dp rounded corners, a soft glow and a nearly opaque background.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier.width(224.dp)
            .iceGlow(shape, Ice.glowSoft, 40.dp)
            .clip(shape)
            .background(Ice.card.copy(alpha = 0.96f))
            .border(1.dp, Ice.line, shape)
            .padding(vertical = 6.dp),
    ) {
        // One clickable row per action, in list order; a tap hands the action to onPick, which the
        // overlay routes through state.close.
        actions.forEach { a ->
            val tint = if (a.danger) Ice.danger else Ice.text
            Row(
                Modifier
                    .clickable(role = Role.Button) { onPick(a) }
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Danger actions tint both the icon and the label; other actions use a softer tint
                // for the icon than for the label.
                IceIcon(a.icon, size = 18.dp, tint = if (a.danger) Ice.danger else Ice.soft)
                Text(a.label, Modifier.weight(1f), color = tint,
                    fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}
