package org.taltanex.chat.ui.components

import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.taltanex.chat.ui.theme.Ice

/**
 * Vòng avatar ICE — khi có đường dẫn ảnh thì hiện ảnh (cắt tròn), không thì hiện chữ đầu.
 * Tên luôn được đặt qua clearAndSetSemantics. Ảnh đọc từ bộ nhớ máy qua produceState + Dispatchers.IO.
 */
@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    online: Boolean = false,
    glow: Boolean = false,
    imagePath: String? = null
) {
    val density = LocalDensity.current
    val fontSize = with(density) { (size * 0.36f).toSp() }
    // làm tròn cỡ pixel thật lên bucket 128/256/512
    val targetPx = with(density) { size.roundToPx() }
    // Snapping to three sizes limits cache keys. For example, 40dp at density 3 is 120px, giving
    // 128, and 100dp is 300px, giving 512.
    val bucketPx = when {
        targetPx > 256 -> 512
        targetPx > 128 -> 256
        else -> 128
    }
    val photo = rememberPhoto(imagePath, bucketPx)

    // This replaces the children's semantics, so the initials are never read aloud, only the name.
    Box(
        modifier = modifier
            .size(size)
            .clearAndSetSemantics { contentDescription = name }
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .iceGlow(CircleShape, enabled = glow)
                .clip(CircleShape)
                .background(Ice.surface),
            contentAlignment = Alignment.Center
        ) {
            if (photo != null) {
                Image(
                    bitmap = photo,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(
                    avatarInitials(name),
                    color = Ice.soft,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Light,
                    lineHeight = fontSize,
                    maxLines = 1
                )
            }
            // viền mảnh
            Box(
                Modifier
                    .matchParentSize()
                    .border(1.dp, if (glow) Ice.accent else Ice.accent.copy(alpha = 0.4f), CircleShape)
            )
        }
        if (online) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.28f)
                    .clip(CircleShape)
                    .background(Ice.success)
                    .border(2.dp, Ice.bg, CircleShape)
            )
        }
    }
}

// cache ảnh đại diện theo DUNG LƯỢNG (byte, tối đa 8 MB), không phải số key
private val photoCache = object : LruCache<String, ImageBitmap>(8 * 1024 * 1024) {
    // LruCache compares this against the 8 MB limit, so it must be in bytes: 4 per pixel. A
    // 512×512 bitmap costs 1,048,576, so about eight fit.
    override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
}

// 2 chữ cái chữ hoa từ tên; không có phần nào thì "?"
fun avatarInitials(name: String): String {
    // "@ann.lee" gives "AL", "bob" gives "B", and an empty or separator-only name gives "?".
    val parts = name.removePrefix("@").split(Regex("[\\s._-]+")).filter { it.isNotEmpty() }
    return ((parts.getOrNull(0)?.take(1) ?: "?") + (parts.getOrNull(1)?.take(1).orEmpty()))
        .uppercase()
}

// giải ảnh vuông với cạnh tối đa maxPx, cache theo đường dẫn + cỡ
fun decodePhoto(path: String, maxPx: Int): ImageBitmap? {
    // The key includes the size, so one path can hold several cached buckets.
    val key = "$path@$maxPx"
    photoCache.get(key)?.let { return it }
    return decodeUpright(path, maxSide = maxPx, square = true)?.asImageBitmap()
        ?.also { photoCache.put(key, it) }
}

@Composable
fun rememberPhoto(path: String?, maxPx: Int): ImageBitmap? {
    val hit = path?.let { photoCache.get("$it@$maxPx") } // hit đồng bộ → hiện ngay, không nháy
    // The cached bitmap is the initial value, so a hit draws on the first frame. A new path or
    // maxPx restarts the producer.
    return produceState<ImageBitmap?>(hit, path, maxPx) {
        // A null path or failed decode leaves null, and the initials show.
        value = path?.let { withContext(Dispatchers.IO) { decodePhoto(it, maxPx) } }
    }.value
}
