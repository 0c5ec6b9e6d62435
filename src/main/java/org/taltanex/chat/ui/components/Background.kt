package org.taltanex.chat.ui.components

import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.settings.AppPrefs
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IcePalette
import org.taltanex.chat.ui.theme.Wallpaper

/**
 * The palette body background: a solid base, a vertical deep -> bg gradient and, when the
 * palette has haze, two elliptical accent glows near the top.
 */
fun DrawScope.drawIceBodyBackground(p: IcePalette) {
    val w = size.width
    val h = size.height

    // Base flat colour under the gradients.
    drawRect(color = p.bg, size = Size(w, h))

    // Vertical gradient: deep -> bg(40%) -> bg
    drawRect(
        brush = Brush.verticalGradient(
            colorStops = arrayOf(0f to p.deep, 0.4f to p.bg, 1f to p.bg),
            startY = 0f,
            endY = h,
        ),
        size = Size(w, h),
    )
    // Glow alphas scale with haze, so zero or negative haze would draw nothing useful.
    if (p.haze <= 0f) return // no haze: no glows

    // The centre sits above the top edge, so only the lower part of the glow shows. At haze 1 the
    // alpha is 46/255, about 0.18.
    ellipticalGlow(center = Offset(w * 0.5f, -0.1f * h), rx = 0.8f * w, ry = h * 0.5f, color = p.accent.copy(alpha = p.haze * 46 / 255f), stop = 0.6f)
    ellipticalGlow(center = Offset(w * 0.85f, 0f), rx = w * 0.6f, ry = h * 0.4f, color = p.soft.copy(alpha = p.haze * 20 / 255f), stop = 0.55f)
}

/**
 * Draws a radial gradient of radius [ry] stretched horizontally around [center] by rx/ry,
 * so it becomes an ellipse with radii [rx] and [ry]. The rect is pre-shrunk so that after
 * scaling it still spans the full width.
 */
private fun DrawScope.ellipticalGlow(center: Offset, rx: Float, ry: Float, color: Color, stop: Float) {
    // Guards the rx / ry division. A zero or negative radius would give an infinite or mirrored
    // scale.
    if (rx <= 0f || ry <= 0f) return
    val sx = rx / ry
    val brush = Brush.radialGradient(
        colorStops = arrayOf(0f to color, stop to color.copy(alpha = 0f)),
        center = center,
        radius = ry,
    )
    // Scaling by sx around the centre maps x to cx + (x - cx) * sx, so the pre-shrunk edges land
    // on 0 and the width. For example, with width 1000, cx 500, rx 800 and ry 500, sx is 1.6 and
    // the rect runs 187.5..812.5, which scales back to 0..1000.
    withTransform({ scale(sx, 1f, center) }) {
        val left = center.x - center.x / sx
        val right = center.x + (size.width - center.x) / sx
        drawRect(brush = brush, topLeft = Offset(left, 0f), size = Size(right - left, size.height))
    }
}

/** Fracture overlay: one crack group per corner, drawn in a 256dp box pushed 16dp past the edges. */
@Composable
fun IceCrackBg(
    modifier: Modifier = Modifier,
    opacity: Float = 0.15f,
    color: Color = Ice.soft,
) {
    // Opacity is applied once to the whole layer, so overlapping crack strokes do not build up
    // darker where they cross.
    Canvas(modifier.fillMaxSize().clipToBounds().graphicsLayer { alpha = opacity }) {
        val box = 256.dp.toPx()
        val off = 16.dp.toPx()
        // Maps the 200-unit crack boxes onto 256dp, so 1 unit is 1.28dp. The stroke width is one
        // unit.
        val s = box / 200f
        val stroke = Stroke(width = s, cap = StrokeCap.Round, join = StrokeJoin.Miter)

        fun corner(ox: Float, oy: Float, lines: List<FloatArray>) {
            val path = Path()
            lines.forEach { pts ->
                path.moveTo(ox + pts[0] * s, oy + pts[1] * s)
                var i = 2
                // Each polyline must hold an even count of at least 2 values, because pts[i + 1]
                // is read for every i.
                while (i < pts.size) { path.lineTo(ox + pts[i] * s, oy + pts[i + 1] * s); i += 2 }
            }
            drawPath(path, color, style = stroke)
        }
        // Each corner box sits 16dp beyond its two outer edges, so crack ends run off-screen.
        // clipToBounds hides the overflow.
        corner(-off, -off, CRACK_TL)
        corner(size.width + off - box, -off, CRACK_TR)
        corner(-off, size.height + off - box, CRACK_BL)
        corner(size.width + off - box, size.height + off - box, CRACK_BR)
    }
}

// Corner fracture polylines in a 200-unit box: x0, y0, x1, y1, ...
private val CRACK_TL = listOf(
    floatArrayOf(0f, 20f, 42f, 44f, 60f, 88f, 52f, 130f),
    floatArrayOf(42f, 44f, 84f, 52f, 118f, 38f),
    floatArrayOf(84f, 52f, 96f, 86f, 88f, 120f),
    floatArrayOf(20f, 0f, 48f, 30f, 42f, 44f),
    floatArrayOf(60f, 88f, 92f, 100f, 120f, 92f),
    floatArrayOf(96f, 86f, 128f, 72f),
    floatArrayOf(0f, 64f, 28f, 70f, 42f, 44f),
    floatArrayOf(52f, 130f, 30f, 150f),
)
private val CRACK_TR = listOf(
    floatArrayOf(200f, 24f, 154f, 46f, 138f, 92f, 148f, 132f),
    floatArrayOf(154f, 46f, 112f, 58f, 82f, 44f),
    floatArrayOf(112f, 58f, 102f, 92f, 112f, 126f),
    floatArrayOf(176f, 0f, 150f, 32f, 154f, 46f),
    floatArrayOf(138f, 92f, 106f, 104f, 76f, 96f),
    floatArrayOf(102f, 92f, 70f, 80f),
    floatArrayOf(200f, 70f, 170f, 74f, 154f, 46f),
)
private val CRACK_BL = listOf(
    floatArrayOf(0f, 176f, 44f, 158f, 62f, 116f, 54f, 74f),
    floatArrayOf(44f, 158f, 86f, 150f, 116f, 164f),
    floatArrayOf(86f, 150f, 98f, 116f, 90f, 82f),
    floatArrayOf(24f, 200f, 50f, 172f, 44f, 158f),
    floatArrayOf(62f, 116f, 94f, 104f, 122f, 110f),
    floatArrayOf(98f, 116f, 130f, 128f),
    floatArrayOf(0f, 132f, 30f, 130f, 44f, 158f),
)
private val CRACK_BR = listOf(
    floatArrayOf(200f, 180f, 156f, 160f, 140f, 114f, 150f, 72f),
    floatArrayOf(156f, 160f, 114f, 150f, 84f, 166f),
    floatArrayOf(114f, 150f, 104f, 114f, 112f, 80f),
    floatArrayOf(180f, 200f, 152f, 174f, 156f, 160f),
    floatArrayOf(140f, 114f, 108f, 102f, 78f, 110f),
    floatArrayOf(104f, 114f, 72f, 126f),
    floatArrayOf(200f, 128f, 172f, 132f, 156f, 160f),
    floatArrayOf(150f, 72f, 168f, 48f),
)

/**
 * Full-screen palette background (plus the optional fracture overlay) behind [content].
 * Adds no insets; [IceScreen] wraps this with the standard screen insets.
 */
@Composable
fun IceBackground(modifier: Modifier = Modifier, crack: Boolean = false, crackOpacity: Float = 0.15f, content: @Composable () -> Unit) {
    val p = Ice.palette
    // Drawing behind puts the background under both the crack overlay and the content.
    Box(modifier.fillMaxSize().drawBehind { drawIceBodyBackground(p) }) {
        if (crack) IceCrackBg(opacity = crackOpacity)
        content()
    }
}

/**
 * IceBackground + the standard screen insets and a Column that fills the screen.
 */
@Composable
fun IceScreen(
    modifier: Modifier = Modifier,
    crack: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    IceBackground(modifier, crack) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                // Lift content above the keyboard.
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/**
 * Reads the stored wallpaper from AppPrefs and wraps [content] in a [WallpaperBox].
 * The [peer] picks a per-chat override when one is set; otherwise the global wallpaper is used.
 */
@Composable
fun ChatWallpaper(peer: ByteArray?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val settings = AppPrefs.of(LocalContext.current).appearance
    val w by settings.wallpaper.collectAsState()
    val perChat by settings.chatWallpapers.collectAsState()
    // remember compares the array by identity, so a new array with the same bytes recomputes the
    // hex.
    val peerHex = remember(peer) { peer?.hex() }
    val chatW = peerHex?.let { perChat[it] }
    // peerHex is passed only when a per-chat override applies, so the global wallpaper never reads
    // a chat's photo file.
    WallpaperBox(chatW ?: w, peerHex = if (chatW != null) peerHex else null, modifier, content)
}

/**
 * Renders any [Wallpaper] spec (theme or a per-chat override) edge-to-edge under
 * [content] with its blur + dim applied. [peerHex] keys the photo-wallpaper file
 * (used only for chat-override photos).
 */
@Composable
fun WallpaperBox(w: Wallpaper, peerHex: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxSize()) {
        // matchParentSize lets the content alone decide the Box size, and the wallpaper follows
        // it.
        WallpaperLayer(w, peerHex, Modifier.matchParentSize())
        content()
    }
}

/**
 * Just the wallpaper fill + blur + dim scrim — no content — sized by [modifier].
 * Blur is applied only on API 31+.
 */
@Composable
fun WallpaperLayer(w: Wallpaper, peerHex: String?, modifier: Modifier = Modifier) {
    val p = Ice.palette
    // Modifier.blur only takes effect from API 31. The Rectangle treatment keeps the blurred edges
    // square at the bounds.
    val fill = if (w.blur > 0f && Build.VERSION.SDK_INT >= 31) Modifier.blur(w.blur.dp, BlurredEdgeTreatment.Rectangle) else Modifier
    // Clipping keeps the blur and any overflowing fill inside the layer bounds.
    Box(modifier.clipToBounds()) {
        // The blur wraps only the fill. The scrim is a sibling drawn afterwards, so the dim stays
        // uniform and unblurred.
        Box(Modifier.matchParentSize().then(fill)) {
            when (w.kind) {
                // The pattern path is built in drawWithCache, so only when the size changes.
                "pattern" -> {
                    // Light palettes get a slightly stronger tint so the pattern stays visible.
                    val tint = p.accent.copy(alpha = if (p.light) 0.18f else 0.14f)
                    Spacer(Modifier.matchParentSize().drawWithCache {
                        val path = patternPath(w.value, size, density)
                        val stroke = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                        onDrawBehind {
                            // The body background is drawn in the same pass, so the pattern always
                            // sits on the palette gradient rather than on whatever lies beneath.
                            drawIceBodyBackground(p)
                            drawPath(path, tint, style = stroke)
                        }
                    })
                }
                "snow" -> { ThemeGradient(p); Snowfall(Modifier.matchParentSize(), p.soft) }
                "photo" -> PhotoWallpaper(peerHex, w.value, p)
                "solid" -> {
                    // The value is parsed as ARGB hex. For example, "FF3366CC" is opaque, while a
                    // six-digit value leaves alpha at 0. A value that cannot be parsed falls back
                    // to the gradient.
                    val c = remember(w.value) { w.value.toLongOrNull(16)?.let { Color(it.toInt()) } }
                    if (c != null) Spacer(Modifier.matchParentSize().drawBehind { drawRect(c) }) else ThemeGradient(p)
                }
                else -> ThemeGradient(p) // any other kind = the ambient backdrop
            }
        }
        // Uniform black scrim dimming the wallpaper.
        if (w.dim > 0f) Spacer(Modifier.matchParentSize().drawBehind { drawRect(Color.Black.copy(alpha = w.dim)) })
    }
}

/** The ambient gradient+haze backdrop as a fill layer. */
@Composable
private fun BoxScope.ThemeGradient(p: IcePalette) {
    Spacer(Modifier.matchParentSize().drawBehind { drawIceBodyBackground(p) })
}

/**
 * The stored photo, decoded off the main thread with the screen height in px as the size
 * budget; while it is missing the gradient shows instead. Fills edge-to-edge (crop).
 */
@Composable
private fun BoxScope.PhotoWallpaper(peerHex: String?, version: String, p: IcePalette) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // The screen height in px serves as the decode size budget.
    val maxPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.roundToPx() }
    // The decode restarts when peerHex or version changes. Until it completes, value stays null.
    val img by produceState<ImageBitmap?>(null, peerHex, version) {
        value = withContext(Dispatchers.IO) { loadWallpaperBitmap(ctx, peerHex, maxPx) }
    }
    val bmp = img
    // While the image is null the gradient shows, so there is never an empty frame.
    if (bmp == null) { ThemeGradient(p); return }
    Image(bitmap = bmp, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
}

/**
 * 42 flakes in unit space fall and sway over a slow 40s loop. Positions are computed
 * from an infinite-transition progress value.
 */
@Composable
private fun Snowfall(modifier: Modifier, color: Color) {
    val flakes = remember {
        // A fixed seed gives the same flake layout on every composition and launch.
        val r = Random(7L)
        // x, y, speed, phase, radiusDp, alpha
        List(42) { floatArrayOf(r.nextFloat(), r.nextFloat(), (1 + r.nextInt(3)).toFloat(), r.nextFloat(), 0.8f + r.nextFloat() * 1.6f, 0.15f + r.nextFloat() * 0.35f) }
    }
    val t = rememberInfiniteTransition(label = "snow").animateFloat(0f, 1f, infiniteRepeatable(tween(40_000, easing = LinearEasing)), label = "snowT")
    Spacer(modifier.drawBehind {
        val sway = 12.dp.toPx()
        for (f in flakes) {
            // Speed is a whole number 1..3, so at t = 1 each flake is back at its t = 0 position
            // and the loop restart shows no jump. The fraction is then mapped to -10..height+10
            // px, so flakes enter and leave off-screen. For example, with height 1000 the range is
            // -10..1010.
            val v = ((f[1] + t.value * f[2]) % 1f) * (size.height + 20f) - 10f
            // The sine phase also advances by a whole number of turns per loop, so the sway is
            // continuous across the restart. Amplitude is ±12dp.
            val u = f[0] * size.width + kotlin.math.sin((t.value * f[2] + f[3]) * 2f * PI.toFloat()) * sway
            drawCircle(color = color.copy(alpha = f[5]), radius = f[4].dp.toPx(), center = Offset(u, v))
        }
    })
}

// ---- patterns --------------------------------------------------------------

/** Builds the wallpaper pattern path for [id] over [size]; [density] scales the cell sizes. */
private fun patternPath(id: String, size: Size, density: Float): Path {
    val p = Path()
    when (id) {
        "diamonds" -> {
            val u = 40f * density
            // Starting at -height and ending at width + height lets the 45° lines that enter from
            // the left and bottom still cross the whole area. The spacing is 40dp.
            var d = -size.height
            while (d < size.width + size.height) {
                p.moveTo(d, 0f); p.lineTo(d + size.height, size.height)
                p.moveTo(d + size.height, 0f); p.lineTo(d, size.height)
                d += u
            }
            return p
        }
        "hex" -> {
            val rad = 22f * density
            // For pointy-top hexagons the centres are √3·rad apart horizontally and 1.5·rad apart
            // vertically, with odd rows shifted by half a width. With rad 22, dx is about 38.1.
            val dx = sqrt(3f) * rad // flat-to-flat width
            var row = 0
            var cy = 0f
            // Both loops run one cell past the edges so partial hexagons still fill the borders.
            while (cy < size.height + rad) {
                var cx = if (row % 2 == 0) 0f else dx / 2f
                while (cx < size.width + dx) {
                    // Seven vertices: k = 6 repeats k = 0 and closes the outline.
                    for (k in 0 until 7) {
                        val a = (k * (Math.PI / 3) + Math.PI / 6).toFloat() // pointy-top
                        val x = cx + rad * cos(a); val y = cy + rad * sin(a)
                        if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
                    }
                    cx += dx
                }
                cy += 1.5f * rad
                row++
            }
            return p
        }
        "frost" -> {
            // One TL+BR fracture glyph per 200-unit cell, mirrored horizontally on
            // alternate cells (checkerboard).
            val u = 200f * density
            // This equals density, so one glyph unit is 1dp and each cell is 200dp square.
            val sc = u / 200f
            var ty = 0
            while (ty * u < size.height) {
                var tx = 0
                while (tx * u < size.width) {
                    // Flipping when tx + ty is odd gives a checkerboard, so neighbouring cells
                    // never repeat the same orientation side by side.
                    val flip = (tx + ty) % 2 == 1
                    for (pts in CRACK_TL + CRACK_BR) {
                        p.moveTo(patternPx(tx, u, flip, pts, sc, 0), ty * u + pts[1] * sc)
                        var i = 2
                        while (i < pts.size) { p.lineTo(patternPx(tx, u, flip, pts, sc, i), ty * u + pts[i + 1] * sc); i += 2 }
                    }
                    tx++
                }
                ty++
            }
            return p
        }
        else -> { // six-armed snowflake glyphs on a staggered lattice,
            // alternate rows offset by half a step
            val step = 72f * density
            val arm = 9f * density
            var row = 0
            var cy = step / 2f
            while (cy < size.height + step) {
                var cx = if (row % 2 == 0) step / 2f else step
                while (cx < size.width + step) {
                    // Side barbs branch from 60% along each arm at ±45°, each 0.35 of the arm
                    // length.
                    val s = 0.6f * arm
                    for (k in 0 until 6) {
                        val a = (k * (Math.PI / 3)).toFloat()
                        p.moveTo(cx, cy); p.lineTo(cx + arm * cos(a), cy + arm * sin(a))
                        val armX = cx + s * cos(a); val armY = cy + s * sin(a)
                        for (side in floatArrayOf(-1f, 1f)) {
                            val b = a + side * (PI / 4).toFloat()
                            p.moveTo(armX, armY); p.lineTo(armX + 0.35f * arm * cos(b), armY + 0.35f * arm * sin(b))
                        }
                    }
                    cx += step
                }
                // 0.866 is about √3/2. This row spacing with a half-step stagger keeps
                // neighbouring glyph centres equally far apart.
                cy += 0.866f * step
                row++
            }
            return p
        }
    }
}

/** One glyph x coordinate in px: glyph units (0..200) scaled by [sc], mirrored on flipped
 *  cells, then offset to cell [tx] of width [u]. */
private fun patternPx(tx: Int, u: Float, flip: Boolean, pts: FloatArray, sc: Float, i: Int): Float {
    // Only x is mirrored, for example 42 becomes 158. y is unchanged, so flipped cells keep the
    // same vertical layout.
    val ax = if (flip) 200f - pts[i] else pts[i]
    return tx * u + ax * sc
}
