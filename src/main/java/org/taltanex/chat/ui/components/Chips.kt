/*
 * Small status composables for the chat UI: a loading spinner, a two-line stat chip, an encryption
 * pill, a verified badge and a tier badge, all styled from the Ice theme. The spinner's angle
 * comes from an infinite transition and is read only inside its draw lambda. The IceIconDef
 * overload of StatChip forwards to the slot version, so the chip's styling is defined once.
 * TierBadge resolves its color through tierColor and draws nothing when that lookup fails.
 */
package org.taltanex.chat.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice

/** Indeterminate spinner: a faint track ring with a rotating accent arc. */
@Composable
fun Spinner(
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
    color: Color = Ice.accent,
    trackColor: Color = color.copy(alpha = 0.25f),
    strokeWidth: Dp = 2.dp,
) {
    // The transition survives recomposition. Rotation runs linearly from 0 to 360 every 1000 ms
    // and restarts, so the arc turns once per second at constant speed; 0 and 360 look the same,
    // so the restart does not jump.
    val transition = rememberInfiniteTransition(label = "spinner")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "spin",
    )
    // The Spacer has no children and all drawing happens in drawBehind. Because rotation is read
    // inside the draw lambda, each frame only redraws instead of recomposing. The semantics
    // description gives accessibility services a label for the spinner.
    Spacer(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "Loading" }
            .drawBehind {
                // Inside drawBehind, this.size is the drawn area, not the size parameter. A stroke
                // is centred on its path, so the arc box is inset by half a stroke on each side.
                // For example, with 16dp and a 2dp stroke the box is 14dp at offset 1dp, and the
                // ring's outer edge touches 0 and 16dp. Using minDimension keeps the ring
                // circular, anchored top-left, if the area is not square.
                val stroke = strokeWidth.toPx()
                val arcSize = Size(
                    this.size.minDimension - stroke,
                    this.size.minDimension - stroke,
                )
                val topLeft = Offset(stroke / 2f, stroke / 2f)
                // Faint track ring.
                drawArc(
                    color = trackColor,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke),
                )
                // Rotating 25% accent arc.
                rotate(rotation, center) {
                    // Angles are measured clockwise from three o'clock, so -135 to -45 is the
                    // quarter centred on twelve o'clock before the rotation is applied.
                    drawArc(
                        color = color,
                        startAngle = -135f,
                        sweepAngle = 90f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke),
                    )
                }
            },
    )
}

/**
 * Stat chip (icon + 2 lines).
 * [icon] renders the glyph tinted via LocalContentColor (accent when [accent]).
 */
@Composable
fun StatChip(
    icon: @Composable () -> Unit,
    label: String,
    sublabel: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    // One shape is shared by glow, clip, background and border so their outlines match. The glow
    // comes before clip in the chain, so the clip does not cut it off.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .iceGlow(shape, color = Ice.glowSoft, blur = 40.dp, enabled = accent)
            .clip(shape)
            .background(Ice.card.copy(alpha = 0.8f))
            .border(
                width = 1.dp,
                color = if (accent) Ice.accent.copy(alpha = 0.5f) else Ice.line,
                shape = shape,
            )
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier = Modifier.padding(bottom = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The icon slot reads its tint from LocalContentColor: accent colour when accent is
            // true, soft otherwise.
            CompositionLocalProvider(
                LocalContentColor provides if (accent) Ice.accent else Ice.soft,
            ) {
                icon()
            }
        }
        Text(
            text = label,
            color = Ice.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
        // The sublabel is always accent-coloured, whatever the accent flag is.
        Text(
            text = sublabel,
            color = Ice.accent,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
        )
    }
}

/** StatChip overload taking a vector-port [icon]. */
@Composable
fun StatChip(
    icon: IceIconDef,
    label: String,
    sublabel: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    // Wraps the icon definition in a slot lambda so both overloads share one layout and colour
    // logic.
    StatChip(
        icon = { IceIcon(icon) },
        label = label,
        sublabel = sublabel,
        modifier = modifier,
        accent = accent,
    )
}

/**
 * Lock pill: small "End-to-end encrypted" pill with a lock icon.
 */
@Composable
fun LockPill(
    label: String = "End-to-end encrypted",
    modifier: Modifier = Modifier,
) {
    // CircleShape on a row gives fully rounded ends. Clipping before background keeps the fill
    // inside the pill.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Ice.card.copy(alpha = 0.7f))
            .border(1.dp, Ice.line, CircleShape)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IceIcon(
            icon = IceIcons.lock,
            size = 12.dp,
            tint = Ice.soft,
        )
        Text(
            text = label,
            color = Ice.soft,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Verified badge: 16dp success-colored check on a translucent circle;
 * optional "Verified" label.
 */
@Composable
fun VerifiedBadge(
    withLabel: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The description sits on the whole row, so it is announced even when the text label is
    // hidden.
    Row(
        modifier = modifier
            .semantics { contentDescription = "Verified" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(Ice.success.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            IceIcon(
                icon = IceIcons.check,
                size = 11.dp,
                tint = Ice.success,
                strokeWidth = 2.4f,
            )
        }
        // The visible "Verified" text appears only on request; the check circle is always drawn.
        if (withLabel) {
            Text(
                text = "Verified",
                color = Ice.success,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
            )
        }
    }
}

// --- Tier badge ---

/** Tier fill colors (elite is also a gradient). */
private val tierFill = mapOf(
    "elite" to Color(0xFFA78BFA),
    "pro" to Color(0xFF0EA5E9),
    "business" to Color(0xFFF5B942),
)

/**
 * The second stop of the elite gradient; it is not used for the other tiers.
 */
private val tierLo = Color(0xFF7DD3FC)

/** Null for anything other than pro, elite or business. */
fun tierColor(tier: String?): Color? =
    tierFill[tier?.lowercase()]

/**
 * Tier check badge: solid (or gradient, for elite) circle with a dark check;
 * renders nothing for unknown tiers.
 */
@Composable
fun TierBadge(
    tier: String?,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    withLabel: Boolean = false,
) {
    // Returns before emitting anything when tierColor gives null, which happens for a null or
    // unknown tier. Past this line tier is known to be non-null, so the !! below cannot throw.
    val color = tierColor(tier) ?: return
    // Only the first character is uppercased and the rest is kept: "pro" becomes "Pro", "ELITE"
    // stays "ELITE". The result feeds both the description ("Pro member") and the label.
    val name = tier!!.replaceFirstChar { it.uppercase() }
    Row(
        modifier = modifier
            .semantics { contentDescription = "$name member" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .then(
                    // Soft glow around the elite badge only.
                    if (tier.lowercase() == "elite") {
                        // The elite check compares lowercased text, matching tierColor's
                        // case-insensitive lookup; every other tier adds an empty Modifier.
                        Modifier.iceGlow(
                            shape = CircleShape,
                            color = color.copy(alpha = 0.6f),
                            blur = 8.dp,
                        )
                    } else {
                        Modifier
                    },
                )
                .background(
                    brush = if (tier.lowercase() == "elite") {
                        // linearGradient's default endpoints run diagonally from the top-left to
                        // the bottom-right of the badge, from the elite fill to tierLo.
                        Brush.linearGradient(listOf(color, tierLo))
                    } else {
                        SolidColor(color)
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The check scales with the badge; at the default 16dp it is about 9.9dp.
            IceIcon(
                icon = IceIcons.check,
                size = size * 0.62f,
                tint = Color.Black,
                strokeWidth = 3f,
            )
        }
        // The label uses the tier fill colour; for elite that is the gradient's first stop, not
        // the gradient.
        if (withLabel) {
            Text(
                text = name,
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
            )
        }
    }
}
