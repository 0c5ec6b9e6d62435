package org.taltanex.chat.ui.components

import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.theme.Ice

/**
 * `SafetyNumber` — 60 decimal digits in a 3-row × 4-col grid.
 *
 * Non-digits are dropped from [digits], the rest is padded with '0' (or cut) to 60
 * digits and chunked into groups of 5. Each cell is monospace, 18 sp, single line,
 * with `letterSpacing = 0.1.em`.
 */
@Composable
fun SafetyNumberGrid(
    digits: String,
    modifier: Modifier = Modifier,
) {
    // Digits are filtered before padding so spaces or separators never count toward the 60; e.g.
    // "12345 67890" keeps 10 digits and gets 50 '0's appended.
    val clean = digits.filter { it.isDigit() }
        .padEnd(60, '0')
        .take(60)
    // `clean` is always exactly 60 chars here, so every substring is in range: 12 groups of 5.
    val groups = (0 until 12).map { g -> clean.substring(g * 5, g * 5 + 5) }
    Column(
        modifier = modifier.semantics {
            // Groups are joined by spaces so screen readers speak the number five digits at a
            // time.
            contentDescription = "Safety number " + groups.joinToString(" ")
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until 3) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until 4) {
                    // Row-major index into the 12 groups, e.g. row 2, col 3 → group 11.
                    val t = groups[row * 4 + col]
                    Text(
                        text = t,
                        modifier = Modifier.weight(1f),
                        color = Ice.text,
                        fontSize = 18.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Light,
                        letterSpacing = 0.1.em,
                        textAlign = TextAlign.Center,
                        lineHeight = 28.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * `QRFrame` — a [size]² frame with four 2 dp stroke corner brackets in
 * [Ice.accent] plus a soft glow, and an optional [caption] below.
 *
 * Accepts any composable as the QR content; it is laid out 12 dp inside the frame
 * and clipped to an 8 dp rounded rectangle.
 */
@Composable
fun QrFrame(
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    caption: String? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val accent = Ice.accent
    // Glow color for the corner shadow layer.
    val accentFaint = accent.copy(alpha = 0.8f)
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.TopStart,
        ) {
            // Padding comes before the clip, so the 8 dp rounding applies to the inset area that
            // holds the content.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(12.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The content is drawn first, so the bracket layer below paints over it.
                content()
            }
            // 2 dp rounded corner brackets — four L-shaped strokes, inset by half
            // the stroke width so the stroke stays inside the bounds.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawWithCache {
                        val strokePx = 2.dp.toPx()
                        val inset = strokePx / 2f
                        val armLength = 28.dp.toPx()
                        // The arc runs along the stroke's centre line, so its outer edge keeps a
                        // 12 dp radius centred 12 dp in from both edges, e.g. a 2 dp stroke gives
                        // inset 1 dp and a centre radius of 11 dp.
                        val radius = 12.dp.toPx() - inset
                        // Cubic approximation factor for a quarter circle.
                        val k = radius * 0.5523f

                        // We render each corner with its own transform so vertical /
                        // horizontal mirrors share the same template.
                        fun addBracket(path: Path, x: (Float) -> Float, y: (Float) -> Float) {
                            // start at arm-top (x=inset, y=armLength), along left
                            path.moveTo(x(inset), y(armLength))
                            // Each bracket arm reaches from the arc to 28 dp (`armLength`) from the
                            // corner, on both edges.
                            path.lineTo(x(inset), y(inset + radius))
                            path.cubicTo(
                                x(inset), y(inset + radius - k),
                                x(inset + radius - k), y(inset),
                                x(inset + radius), y(inset),
                            )
                            path.lineTo(x(armLength), y(inset))
                        }

                        // `this.size` is the draw area in pixels; the `size` parameter (a Dp)
                        // would shadow it without `this.`, and the mirrors below need the real
                        // width and height.
                        val w = this.size.width
                        val h = this.size.height
                        // One Path holds all four brackets; each `addBracket` call opens a new subpath
                        // with `moveTo`, so the brackets are never joined to each other.
                        val path = Path()
                        // TL quadrant: origin at (0, 0). +x toward right, +y toward bottom.
                        addBracket(path, { it }, { it })
                        // TR quadrant: origin at (w, 0). Mirror x.
                        addBracket(path, { w - it }, { it })
                        // BL quadrant: origin at (0, h). Mirror y.
                        addBracket(path, { it }, { h - it })
                        // BR quadrant: origin at (w, h). Mirror x, y.
                        addBracket(path, { w - it }, { h - it })

                        // Built inside `drawWithCache`, so the Paint and Path are rebuilt only
                        // when the cache is invalidated (size change or a read state change), not
                        // on every frame.
                        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            this.style = Paint.Style.STROKE
                            this.strokeWidth = strokePx
                            // BUTT caps stop the arm ends at exactly 28 dp instead of overshooting
                            // by half the stroke width.
                            this.strokeCap = Paint.Cap.BUTT
                            color = accent.toArgb()
                            // Soft glow around the stroke, with the blur converted by
                            // `cssBlurToShadowRadius`.
                            if (GlowSupported) {
                                // Without `GlowSupported` the brackets are still drawn, only
                                // without the glow.
                                setShadowLayer(
                                    cssBlurToShadowRadius(6.dp.toPx()),
                                    0f,
                                    0f,
                                    accentFaint.toArgb(),
                                )
                            }
                        }

                        onDrawBehind {
                            // The Android Path and the Paint's shadow layer need the native
                            // canvas, not Compose's DrawScope calls.
                            drawContext.canvas.nativeCanvas.drawPath(path, p)
                        }
                    },
            )
        }
        // With no caption, neither the Text nor the 12 dp column gap is added.
        if (caption != null) {
            Text(
                text = caption,
                color = Ice.dim,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * [QrFrame] specialised to a pre-rasterised [ImageBitmap]. Nearest-neighbour scaling
 * via [FilterQuality.None] so scanners stay crisp at large render sizes.
 */
@Composable
fun QrFrame(
    bitmap: ImageBitmap,
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    caption: String? = null,
    contentDescription: String = "QR code",
) {
    QrFrame(modifier = modifier, size = size, caption = caption) {
        // Fit keeps the QR's aspect ratio inside the square inner area.
        Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * [QrFrame] overload accepting a [Painter].
 */
@Composable
fun QrFrame(
    painter: Painter,
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    caption: String? = null,
    contentDescription: String = "QR code",
) {
    QrFrame(modifier = modifier, size = size, caption = caption) {
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * `IdentityWarningBanner` — danger-tinted panel shown when a peer's safety number
 * has changed.
 *
 * Behaviour:
 *  - Assertive `liveRegion` semantics so TalkBack announces it right away.
 *  - [onVerify] is wired to the "Verify →" button.
 *  - [blocking] = true adds an extra "I understand, send anyway" button wired
 *    to [onAcknowledge].
 */
@Composable
fun IdentityWarningBanner(
    name: String,
    modifier: Modifier = Modifier,
    onVerify: (() -> Unit)? = null,
    blocking: Boolean = false,
    onAcknowledge: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    val bg = Ice.danger.copy(alpha = 0.10f)
    val border = Ice.danger.copy(alpha = 0.4f)
    // Clip precedes background so the tint follows the rounded shape; padding comes last so the
    // content sits inside the border. The semantics cover the whole banner.
    Row(
        modifier = modifier
            .semantics { liveRegion = LiveRegionMode.Assertive }
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IceIcon(
            IceIcons.warning,
            Modifier.padding(top = 2.dp),
            size = 18.dp,
            tint = Ice.danger,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "$name's safety number changed.",
                color = Ice.danger,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.5.sp,
            )
            Text(
                "This can mean they reinstalled Frozen Chat — or that someone is " +
                    "intercepting. Verify before sending sensitive info.",
                color = Ice.text.copy(alpha = 0.80f),
                fontSize = 12.sp,
                lineHeight = 19.5.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val btnShape = RoundedCornerShape(8.dp)
                Text(
                    "Verify →",
                    modifier = Modifier
                        .clip(btnShape)
                        .border(1.dp, Ice.danger.copy(alpha = 0.5f), btnShape)
                        .clickable { onVerify?.invoke() }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Ice.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.5.sp,
                )
                // The acknowledge button appears only when `blocking` is true, whether or not
                // `onAcknowledge` is set.
                if (blocking) {
                    Text(
                        "I understand, send anyway",
                        modifier = Modifier
                            .clip(btnShape)
                            .clickable { onAcknowledge?.invoke() }
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Ice.dim,
                        fontSize = 12.sp,
                        lineHeight = 19.5.sp,
                    )
                }
            }
        }
    }
}
