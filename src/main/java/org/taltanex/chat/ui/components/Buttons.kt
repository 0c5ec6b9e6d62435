/*
 * Builds the app's themed buttons on Jetpack Compose. The core IceButton picks its background,
 * border, content color and font weight from the button kind and the current press state. It then
 * draws a Row whose press scaling, glow, clipping, background, border and click handling all share
 * one interaction source. The text overload hands its arguments to the core and fills the slot
 * with an optional icon and one line of text. IceTextLink instead wraps a Material TextButton.
 */
package org.taltanex.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

@Composable
fun IceButton(
    onClick            : () -> Unit,
    modifier           : Modifier = Modifier,
    kind               : IceButtonKind = IceButtonKind.Primary,
    size               : IceButtonSize = IceButtonSize.Md,
    enabled            : Boolean = true,
    loading            : Boolean = false,
    fullWidth          : Boolean = false,
    content            : @Composable RowScope.() -> Unit,
) {
    // The clickable below reports presses to this same source, so `pressed` follows real touches.
    // Remembering it keeps one source across recompositions.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()

    // Loading blocks clicks just as disabling does. For example, enabled=true with loading=true
    // gives false, which turns off the clickable and gives pressScale 0.5f.
    val isActive = enabled && !loading

    val shape = RoundedCornerShape(12.dp)
    // Only Ghost and Danger react to a press. Danger's alpha goes from 0.15 to 0.25 while pressed,
    // and Primary always stays Ice.accent.
    val bg: Color = when (kind) {
        IceButtonKind.Primary -> Ice.accent
        IceButtonKind.Ghost   -> if (pressed) Ice.accent.copy(alpha = 0.1f) else Color.Transparent
        IceButtonKind.Danger  -> Ice.danger.copy(alpha = if (pressed) 0.25f else 0.15f)
    }
    // A null value adds no border modifier at all, which is the Primary case.
    val border: Color? = when (kind) {
        IceButtonKind.Primary -> null
        IceButtonKind.Ghost   -> if (pressed) Ice.accent.copy(alpha = 0.5f) else Ice.line
        IceButtonKind.Danger  -> Ice.danger.copy(alpha = 0.4f)
    }
    val fg: Color = when (kind) {
        IceButtonKind.Primary -> Ice.onAccent
        IceButtonKind.Ghost   -> Ice.soft
        IceButtonKind.Danger  -> Ice.danger
    }
    val fontWeight = if (kind == IceButtonKind.Ghost) FontWeight.Normal else FontWeight.SemiBold

    // Order matters here. iceGlow comes before clip, so it is not cut to the shape. clip comes
    // before background, so the fill takes the rounded corners. padding comes after clickable, so
    // the padded area also takes clicks. With indication=null there is no ripple, so press
    // feedback comes only from the colors above and pressScale.
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(size.height)
            // Inactive buttons are drawn at half opacity.
            .pressScale(source, 0.97f, if (isActive) 1f else 0.5f)
            .iceGlow(
                shape   = shape,
                enabled = kind == IceButtonKind.Primary,
            )
            .clip(shape)
            .background(bg)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(
                interactionSource = source,
                indication        = null,
                enabled           = isActive,
                role              = Role.Button,
                onClick           = onClick,
            )
            .padding(horizontal = size.paddingH),
        horizontalArrangement = Arrangement.spacedBy(size.gap, Alignment.CenterHorizontally),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        // Text and icons inside pick up fg and the size's typography without their own arguments.
        // The overload's Text relies on this.
        CompositionLocalProvider(
            LocalContentColor provides fg,
            LocalTextStyle provides iceFont(
                TextStyle(
                    color      = fg,
                    fontSize   = size.fontSize,
                    fontWeight = fontWeight,
                    lineHeight = size.lineHeight,
                ),
            ),
        ) {
            if (loading) {
                // On Primary the spinner uses onAccent so it stands out against the accent fill.
                // Other kinds use Spinner's own defaults.
                if (kind == IceButtonKind.Primary) {
                    Spinner(
                        size  = size.spinner,
                        color = Ice.onAccent,
                        trackColor = Ice.onAccent.copy(alpha = 0.3f),
                    )
                } else {
                    Spinner(size = size.spinner)
                }
            }
            // Content is still drawn while loading, placed after the spinner in the row.
            content()
        }
    }
}

/**
 * Convenience overload — text + optional icon.
 */
@Composable
fun IceButton(
    text      : String,
    onClick   : () -> Unit,
    modifier  : Modifier = Modifier,
    kind      : IceButtonKind = IceButtonKind.Primary,
    enabled   : Boolean = true,
    loading   : Boolean = false,
    size      : IceButtonSize = IceButtonSize.Lg,
    fullWidth : Boolean = true,
    icon      : IceIconDef? = null,
) {
    // This overload defaults to size Lg and fullWidth=true, unlike the core's Md and false.
    IceButton(
        onClick   = onClick,
        modifier  = modifier,
        kind      = kind,
        size      = size,
        enabled   = enabled,
        loading   = loading,
        fullWidth = fullWidth,
    ) {
        // The icon is dropped while loading, so the spinner takes its place in front of the text.
        if (icon != null && !loading) {
            IceIcon(icon, size = size.icon)
        }
        // Long labels are cut to one line with an ellipsis so the fixed button height is kept.
        Text(
            text     = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Text-link button.
 */
@Composable
fun IceTextLink(
    text    : String,
    onClick : () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This skips IceButton entirely. Only the text color and the 14sp size come from the theme.
    TextButton(
        onClick  = onClick,
        modifier = modifier,
    ) {
        Text(
            text      = text,
            color     = Ice.soft,
            fontSize  = 14.sp,
        )
    }
}
