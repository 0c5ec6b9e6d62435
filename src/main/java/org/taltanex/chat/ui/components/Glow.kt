/*
 * Adds glow, press-scale, translucency and frosted-panel effects to Compose modifiers, and
 * provides Android Path helpers for drawing glyphs. Both glow paths turn a blur in dp into a
 * shadow-layer radius with cssBlurToShadowRadius. They draw it only when GlowSupported is true;
 * otherwise iceGlow adds nothing and drawGlyph draws a plain fill. strokeOutline and unionPaths
 * produce framework paths of the kind drawGlyph fills.
 */
package org.taltanex.chat.ui.components

import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.taltanex.chat.ui.theme.Ice

// ─── Glow & visual effects ──────────────────────────────────────────────────
//
// CSS box-shadow blur radius B maps to Android shadow blur sigma S via:
//   Skia SK_BLUR_SIGMA_SCALE = 0.57735
//   Android 3x3 box blur approx = 2*s + 0.5 px
//   => s = (B/2 - 0.5) / 0.57735
//
// Using setShadowLayer (API 28+). On older APIs the glow is unavailable and we
// fall back to no shadow.
internal fun cssBlurToShadowRadius(blurPx: Float): Float =
    ((blurPx / 2f - 0.5f) / 0.57735f).coerceAtLeast(0.5f)

/**
 * A getter, so the SDK level is read on each access; true from API 28 (P) upward.
 */
internal val GlowSupported: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

@Composable
fun Modifier.iceGlow(
    shape: Shape = RectangleShape,
    color: Color = Ice.glow,
    blur: Dp = 20.dp,
    enabled: Boolean = true,
): Modifier {
    // Returning this adds no draw modifier at all, so a disabled or unsupported glow costs
    // nothing.
    if (!enabled || !GlowSupported) return this
    // The outline, path and paint are rebuilt only when size or read state changes; onDrawBehind
    // runs on every draw and reuses them.
    return this.drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        val path = Path().apply { addOutline(outline) }
        val paint = Paint().also { p ->
            val fp = p.asFrameworkPaint()
            fp.isAntiAlias = true
            // With a transparent paint color only the shadow shows, so the shape body itself
            // paints nothing.
            fp.color = android.graphics.Color.TRANSPARENT
            // Example: blur 20.dp at density 2 is 40px, giving (20 - 0.5) / 0.57735 ≈ 33.8. A blur
            // of 0 gives about -0.87, which is raised to 0.5.
            fp.setShadowLayer(cssBlurToShadowRadius(blur.toPx()), 0f, 0f, color.toArgb())
        }
        onDrawBehind {
            val c = drawContext.canvas
            c.save()
            // Excluding the interior keeps the halo outside the shape, so it never tints the
            // content. Save and restore stop this clip from affecting later draws.
            c.clipPath(path, ClipOp.Difference)
            c.drawPath(path, paint)
            c.restore()
        }
    }
}

// Press-scale + alpha pair: pressed state scales to pressedScale, releases back to 1.
fun Modifier.pressScale(
    source: InteractionSource,
    pressedScale: Float = 0.97f,
    alpha: Float = 1f,
): Modifier = composed {
    // Inside composed, this state belongs to each modified element, and it recomposes on every
    // press and release.
    val pressed by source.collectIsPressedAsState()
    // Animates toward pressedScale over 150 ms while pressed and back to 1 on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = tween(150),
        label = "pressScale",
    )
    graphicsLayer {
        scaleX = scale
        scaleY = scale
        this.alpha = alpha
        // ModulateAlpha applies alpha to each draw call without an offscreen buffer, so
        // overlapping children can show through each other.
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }
}

/**
 * Alpha of 1 or more returns the modifier unchanged, avoiding an extra graphics layer.
 */
fun Modifier.iceAlpha(alpha: Float): Modifier =
    if (alpha >= 1f) this
    else graphicsLayer {
        this.alpha = alpha
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }

/**
 * Clipping first keeps the 80% surface fill inside the shape, and the 1.dp border follows the same
 * shape.
 */
@Composable
fun Modifier.glass(shape: Shape = RectangleShape): Modifier = this
    .clip(shape)
    .background(Ice.surface.copy(alpha = 0.8f))
    .border(1.dp, Ice.line, shape)

// Converts a path into the filled outline of its stroke.
fun strokeOutline(
    src: android.graphics.Path,
    width: Float,
    cap: android.graphics.Paint.Cap = android.graphics.Paint.Cap.ROUND,
    join: android.graphics.Paint.Join = android.graphics.Paint.Join.ROUND,
): android.graphics.Path {
    // getFillPath writes into out the area a stroke with these settings would cover. A line of
    // width 2 with ROUND caps becomes a filled rounded capsule.
    val p = android.graphics.Paint().apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = width
        strokeCap = cap
        strokeJoin = join
    }
    val out = android.graphics.Path()
    p.getFillPath(src, out)
    return out
}

fun unionPaths(paths: List<android.graphics.Path>): android.graphics.Path {
    val result = android.graphics.Path()
    for (p in paths) {
        // op mutates result in place; an empty list yields an empty path.
        result.op(p, android.graphics.Path.Op.UNION)
    }
    return result
}

// Fills the path, with an optional glow shadow when supported.
fun DrawScope.drawGlyph(path: android.graphics.Path, color: Color, glow: Color?, blur: Dp) {
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).also { p ->
        p.style = android.graphics.Paint.Style.FILL
        p.color = color.toArgb()
        // A null glow or an unsupported API level leaves just the solid fill.
        if (glow != null && GlowSupported) {
            p.setShadowLayer(cssBlurToShadowRadius(blur.toPx()), 0f, 0f, glow.toArgb())
        }
    }
    // The native canvas is used because the path and paint are framework types.
    drawIntoCanvas { it.nativeCanvas.drawPath(path, paint) }
}
