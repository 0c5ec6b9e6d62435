/*
 * Draws the chat message input row and a small loading spinner. Composer shows either a
 * caller-supplied overlay or an attach button plus a pill-shaped input bar. The bar holds an
 * optional sticker toggle, a text field of up to five lines and a camera button. After that comes
 * one right-hand action: emptyAction when the text is blank and one is given, otherwise a send
 * button. canSend is computed once per composition and gates both the send button and the
 * keyboard's Send action. The field's focus state is tracked through its interaction source and
 * passed to the bar's glow modifier, and it also picks the bar's border colour.
 */
package org.taltanex.chat.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.taltanex.chat.ui.theme.ProvideIceText
import org.taltanex.chat.ui.theme.Ice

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
    // Blank text such as "   " counts as nothing to send, so whitespace-only input stays
    // unsendable even though the field shows it; disabled always wins.
    val canSend = value.isNotBlank() && !disabled
    // The same remembered source is given to the text field and read for focus. A fresh source on
    // each recomposition would drop the focus state.
    val fieldSource = remember { MutableInteractionSource() }
    val focused by fieldSource.collectIsFocusedAsState()
    val pill = CircleShape
    // Bottom alignment keeps the side buttons level with the bottom of the bar as the field grows.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        // The overlay replaces both the attach button and the whole input bar, but the send or
        // empty action after the branch still renders.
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
                // The sticker tile appears only when a callback is given. In that case the bar's
                // start padding drops from 16dp to 6dp so the tile sits near the bar's edge.
                if (onStickers != null) {
                    val stickerSrc = remember { MutableInteractionSource() }
                    // With indication = null there is no ripple, so pressed feedback comes only
                    // from the icon tint below.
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
                        // When the picker is open the keyboard icon is shown, matching the "Show
                        // keyboard" content description. The tint stays bright while the picker is
                        // open or the tile is pressed.
                        IceIcon(
                            if (stickersOpen) StickerIcons.keyboard else StickerIcons.smiley,
                            tint = if (stickerPressed || stickersOpen) Ice.soft else Ice.dim,
                            size = 20.dp,
                        )
                    }
                }
                // inside the ROW scope so its Modifier.weight(1f) is valid.
                ProvideIceText(provide = true) {
                    // Selection colours are provided only around this field, so other text keeps
                    // the surrounding selection colours.
                    CompositionLocalProvider(LocalTextSelectionColors provides iceSelectionColors) {
                        // With singleLine false and maxLines 5, the field grows with its content
                        // up to five lines. The IME Send action calls onSend only when canSend
                        // holds, the same rule the send button uses.
                        BasicTextField(
                            value = value,
                            onValueChange = onValueChange,
                            enabled = !disabled,
                            interactionSource = fieldSource,
                            textStyle = monoNumeric18Medium(Ice.ink),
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
                                    // The placeholder checks isEmpty, not isBlank. A single space
                                    // therefore hides the placeholder while sending stays
                                    // disabled.
                                    if (value.isEmpty()) BasicText(placeholder, style = monoNumeric18Medium(Ice.dim))
                                    inner()
                                }
                            },
                        )
                    }
                }
                // camera tucked inside the bar at its right (no ring).
                val camSrc = remember { MutableInteractionSource() }
                // As with the sticker tile, press feedback is only a tint change from dim to soft.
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
            // The blank check matches canSend. Whenever sending is impossible because of the text,
            // e.g. "" or "  ", the alternative action takes this slot instead of a dead send
            // button.
            emptyAction()
        } else {
            // One source is shared by pressScale and clickable, so presses reported by the click
            // handler drive the scale effect.
            val sendSrc = remember { MutableInteractionSource() }
            // pressScale gets 0.95 for the pressed state and 1 or 0.4 depending on canSend. Glow
            // is enabled only when sending is possible.
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(sendSrc, pressed = 0.95f, disabled = if (canSend) 1f else 0.4f)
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
 * Replaces each bracket with its partner and leaves every other character in place without
 * reversing order. For example, "f(a)<b>" becomes "f)a(>b<", and an empty string yields an empty
 * string.
 */
internal fun mirrorChars(s: String): String = buildString {
    for (c in s) when (c) {
        '(' -> append(')'); ')' -> append('('); '[' -> append(']'); ']' -> append('[')
        '{' -> append('}'); '}' -> append('{'); '<' -> append('>'); '>' -> append('<')
        else -> append(c)
    }
}

/**
 * The parameter named Modifier shadows the Modifier companion inside the body.
 * Canvas(Modifier.size(size)) therefore extends the caller's modifier rather than starting a fresh
 * one.
 */
@Composable
fun Spinner(Modifier: Modifier = Modifier, tint: Color = Ice.ink, size: Dp = 14.dp, stroke: Dp = 1.5.dp) {
    val t = rememberInfiniteTransition(label = "spin")
    // deg runs linearly from 0 to 360 every 850 ms and restarts. Constant speed makes the jump
    // from 360 back to 0 land on the same angle, with no visible stutter.
    val deg by t.animateFloat(0f, 360f, infiniteRepeatable(tween(850, easing = LinearEasing)), label = "spin")
    // translucent track ring + a small arc spinning on top of it.
    Canvas(Modifier.size(size)) {
        // Round caps soften both ends of the moving arc; the same stroke width is used for the
        // track so the two line up.
        val s = Stroke(stroke.toPx(), cap = StrokeCap.Round)
        // A full 360° ring at 22% of the tint's alpha forms the track. useCenter = false keeps
        // both draws as outlines rather than filled wedges.
        drawArc(tint.copy(alpha = 0.22f), 0f, 360f, false, style = s)
        // A 95° arc starts at the current angle, so it sweeps once around the track per animation
        // cycle.
        drawArc(tint, deg, 95f, false, style = s)
    }
}
