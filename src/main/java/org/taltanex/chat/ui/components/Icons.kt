/*
 * Builds SVG-style path strings for icon shapes and draws icon definitions in Compose. circle and
 * rect produce path data, p and icon wrap it into IconPart and IceIconDef, and IceIcon draws each
 * part's path scaled from a 24-unit space. Without glow, parts are stroked directly under a canvas
 * scale. With glow, each scaled path becomes a stroke outline, the outlines are merged and the
 * result goes to drawGlyph.
 */
package org.taltanex.chat.ui.components

import android.graphics.Matrix
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Path building helpers
// ---------------------------------------------------------------------------

// Whole numbers are written without a trailing ".0".
private fun formatNumber(v: Float): String = if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString()

/**
 * Draws the circle as two half arcs, left point to right and back, because an SVG arc whose start
 * and end points match is dropped. circle(12f, 12f, 3f) gives "M9 12 A3 3 0 1 0 15 12 A3 3 0 1 0 9
 * 12 Z".
 */
fun circle(cx: Float, cy: Float, r: Float): String {
    return "M${formatNumber(cx - r)} ${formatNumber(cy)} " +
            "A${formatNumber(r)} ${formatNumber(r)} 0 1 0 ${formatNumber(cx + r)} ${formatNumber(cy)} " +
            "A${formatNumber(r)} ${formatNumber(r)} 0 1 0 ${formatNumber(cx - r)} ${formatNumber(cy)} Z"
}

/**
 * Traces clockwise from just past the top-left corner, each corner a quarter arc of radius rx.
 * rect(2f, 4f, 10f, 6f, 1f) gives "M3 4 H11 A1 1 0 0 1 12 5 V9 A1 1 0 0 1 11 10 H3 A1 1 0 0 1 2 9
 * V5 A1 1 0 0 1 3 4 Z".
 */
fun rect(x: Float, y: Float, w: Float, h: Float, rx: Float): String {
    val r = formatNumber(rx)
    return "M${formatNumber(x + rx)} ${formatNumber(y)} H${formatNumber(x + w - rx)} " +
            "A$r $r 0 0 1 ${formatNumber(x + w)} ${formatNumber(y + rx)} " +
            "V${formatNumber(y + h - rx)} A$r $r 0 0 1 ${formatNumber(x + w - rx)} ${formatNumber(y + h)} " +
            "H${formatNumber(x + rx)} A$r $r 0 0 1 ${formatNumber(x)} ${formatNumber(y + h - rx)} " +
            "V${formatNumber(y + rx)} A$r $r 0 0 1 ${formatNumber(x + rx)} ${formatNumber(y)} Z"
}

/**
 * A null strokeWidth lets IceIcon fall back to its strokeWidth argument, then to the icon's
 * default.
 */
fun p(d: String, strokeWidth: Float? = null) = IconPart(d, strokeWidth)

fun icon(name: String, vararg parts: IconPart, stroke: Float = 1.6f) =
    IceIconDef(name, parts.toList(), stroke)

// ---------------------------------------------------------------------------
// Renderer (Compose)
// ---------------------------------------------------------------------------

/**
 * Renders an [IceIconDef] at [size], scaling each part's path from the 24x24 viewBox
 * to the draw size and stroking with round caps/joins.
 * Pass a [glow] color to render the icon as a glowing stroke.
 */
@Composable
fun IceIcon(
    icon: IceIconDef,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
    strokeWidth: Float? = null,
    glow: Color? = null,
    glowBlur: Dp = 8.dp,
    contentDescription: String? = null,
) {
    // Semantics are added only when a description is given, so an icon without one exposes no
    // image role.
    val a11y = if (contentDescription != null) {
        Modifier.semantics {
            this.contentDescription = contentDescription
            this.role = Role.Image
        }
    } else Modifier
    // Spacer has no content of its own and only reserves the square. drawWithCache reruns its
    // setup when the draw size changes, so the glow path work isn't repeated on every frame.
    Spacer(
        modifier
            .size(size)
            .then(a11y)
            .drawWithCache {
                // minDimension keeps the 24-unit art square in a non-square box. At 40 px, scale
                // is 40 / 24 ≈ 1.667.
                val scale = this.size.minDimension / 24f

                if (glow != null) {
                    val stroked = icon.parts.map { part ->
                        val src = part.path.asAndroidPath()
                        // Copies the path before transforming it, because transform acts in place
                        // and would otherwise rescale the part's own path.
                        val scaled = android.graphics.Path(src)
                            .apply { transform(Matrix().apply { setScale(scale, scale) }) }
                        // The path is already in pixels here, so the width is scaled too. A
                        // default of 1.6 becomes about 2.67 px at scale 1.667.
                        strokeOutline(scaled, (part.strokeWidth ?: strokeWidth ?: icon.defaultStrokeWidth) * scale)
                    }
                    val glyph = unionPaths(stroked)
                    onDrawBehind { drawGlyph(glyph, tint, glow, glowBlur) }
                } else {
                    onDrawBehind {
                        // Scaling the canvas scales the stroke width with it, so widths stay in
                        // 24-unit terms.
                        withTransform({ scale(scale, scale, Offset.Zero) }) {
                            for (part in icon.parts)
                                drawPath(
                                    part.path,
                                    tint,
                                    style = Stroke(
                                        width = part.strokeWidth ?: strokeWidth ?: icon.defaultStrokeWidth,
                                        cap = StrokeCap.Round, join = StrokeJoin.Round
                                    )
                                )
                        }
                    }
                }
            }
    )
}
