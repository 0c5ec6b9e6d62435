/*
 * Renders a centred modal inside a Compose Dialog whose window is stretched to full screen, with
 * its platform dim removed so a custom black backdrop is the only overlay. IceModal composes
 * nothing while open is false. Once shown, a local flag flips after the first frame, which drives
 * two float animations: the backdrop fades in and the card pops in. Taps on the backdrop, the
 * close button and the system dismiss request all call onClose. Taps on the card are consumed so
 * they never reach the backdrop. The caller's content is laid out in a column under a header and
 * inherits the body text colour and style.
 */
package org.taltanex.chat.ui.components

import android.view.ViewGroup
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

/**
 * Centered modal dialog.
 *
 * Features:
 * - Dark translucent backdrop (Black 70%) that closes the modal on tap
 * - Rounded card with glow, border and fade/scale-in animation
 * - Header with the upper-cased title and a close button
 */
@Composable
fun IceModal(
    open: Boolean,
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // While closed the Dialog leaves composition entirely, so each reopen starts from fresh
    // remembered state with shown false and the entry animation plays again.
    if (!open) return

    // onDismissRequest routes back presses to onClose. Turning off usePlatformDefaultWidth and
    // decorFitsSystemWindows lets the content span the screen behind the system bars; the
    // backdrop's inset padding then keeps the card clear of them.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called first so the window is already MATCH_PARENT when the backdrop is measured;
        // otherwise the backdrop would fill only a wrapped window.
        FullScreenDialogWindow()
        // Strip the Window's own scrim so the backdrop provides the only overlay.
        val view = LocalView.current
        // SideEffect runs after every successful composition, so the zero dim amount is reapplied
        // whenever this content recomposes. The cast yields null when the view is not hosted in a
        // dialog window, and then nothing happens.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
        }
        // The flag starts false, so both animations first render at 0. LaunchedEffect sets it to
        // true after the first composition, and the values then animate to 1. If it started true,
        // animateFloatAsState would begin at its target and nothing would animate.
        var shown by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { shown = true }
        // Backdrop opacity reaches 1 after 150 ms, ahead of the card.
        val oFade by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(150, easing = FastOutSlowInEasing),
            label = "modalFade",
        )
        // Drives the card's opacity, scale and vertical offset together over 200 ms.
        val oPop by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(200, easing = FastOutSlowInEasing),
            label = "modalPop",
        )
        // Shared by the glow, clip and border so all three follow the same 16 dp corners.
        val shape = RoundedCornerShape(16.dp)

        // Backdrop — click anywhere to close.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = oFade }
                .background(Color.Black.copy(alpha = 0.7f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                )
                .systemBarsPadding()
                .imePadding()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The backdrop paints black before its system-bar, IME and 16 dp padding, so the dim
            // covers the whole screen while this card stays centred inside the insets and moves up
            // for the keyboard. The caller's modifier is placed first in this chain. The glow is
            // applied before clip so it can spread outside the rounded shape. The clickable comes
            // before the inner padding so the full card area consumes taps.
            Box(
                modifier = modifier
                    .widthIn(max = 384.dp)
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = oPop
                        // This maps progress 0..1 onto a scale of 0.95..1. For example, oPop 0
                        // gives 0.95, 0.5 gives 0.975 and 1 gives exactly 1.
                        val s = 0.95f + 0.05f * oPop
                        scaleX = s
                        scaleY = s
                        // The card starts 8 dp below its resting place and slides up. At oPop 0.5
                        // it is 4 dp low, converted to pixels for the current density.
                        translationY = (1f - oPop) * 8.dp.toPx()
                    }
                    .iceGlow(
                        shape = shape,
                        color = Ice.glowSoft,
                        blur = 40.dp,
                    )
                    .clip(shape)
                    .background(Ice.card.copy(alpha = 0.9f))
                    .border(1.dp, Ice.line, shape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}, // swallow so taps on card don't bubble to backdrop
                    )
                    .padding(20.dp),
            ) {
                Column {
                    // Header
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the title row all width left after the close button, so
                        // long titles never push the button off the end.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Snowflake(size = 12.dp, color = Ice.soft)
                            // Marked as a heading for accessibility services. The uppercase
                            // conversion uses the default locale.
                            Text(
                                text = title.uppercase(),
                                modifier = Modifier.semantics { heading() },
                                color = Ice.soft,
                                style = iceFont(
                                    TextStyle(
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium,
                                        letterSpacing = 0.3.em,
                                        lineHeight = 16.sp,
                                    )
                                ),
                            )
                        }

                        // The same interaction source feeds both the clickable and the
                        // pressed-state reader, so pressing switches the background tint and icon
                        // colour in step.
                        val closeInteractionSource = remember { MutableInteractionSource() }
                        val isPressed by closeInteractionSource.collectIsPressedAsState()

                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isPressed) Ice.highlight.copy(alpha = 0.1f) else Color.Transparent
                                )
                                .clickable(
                                    interactionSource = closeInteractionSource,
                                    indication = null, // We provide the background for feedback
                                    role = Role.Button,
                                    onClick = onClose,
                                )
                                .semantics { contentDescription = "Close" },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Brightens from Ice.dim to Ice.text while pressed.
                            IceIcon(
                                icon = IceIcons.close,
                                size = 12.dp,
                                tint = if (isPressed) Ice.text else Ice.dim,
                            )
                        }
                    }

                    // Body
                    CompositionLocalProvider(
                        LocalContentColor provides Ice.text,
                        LocalTextStyle provides iceFont(
                            TextStyle(
                                color = Ice.text,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                            )
                        )
                    ) {
                        // Runs in the Column's ColumnScope. Text inside picks up Ice.text and the
                        // 14 sp style from the provided locals unless it overrides them.
                        content()
                    }
                }
            }
        }
    }
}

/**
 * Stretches the enclosing dialog's window over the whole screen, so its content can draw edge to
 * edge. Call it first inside a [Dialog]'s content; outside a dialog window it does nothing.
 */
@Composable
fun FullScreenDialogWindow() {
    // Inside a Dialog, LocalView's parent is the dialog's window provider. Anywhere else the cast
    // below gives null and the call is skipped.
    val view = LocalView.current
    // Reapplied after each composition, so the full-screen layout holds even if the window's size
    // gets reset later.
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window
            ?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
