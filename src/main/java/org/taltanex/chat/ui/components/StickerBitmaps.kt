package org.taltanex.chat.ui.components

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Process-wide memory cache of decoded sticker bitmaps, keyed by asset path
 * and decode sample size, so each sticker is decoded once per session.
 *
 * LRU byte budget sized to the device: 1/8 of the app's memory class,
 * floored at 8 MiB.
 */
object StickerBitmaps {
    /**
     * Volatile lets the unlocked first read see a fully built cache from another thread.
     */
    @Volatile
    private var cache: LruCache<String, ImageBitmap>? = null

    private fun cache(context: Context): LruCache<String, ImageBitmap> =
        cache ?: synchronized(this) {
            // Re-checked under the lock so racing callers still create just one cache.
            cache ?: run {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val memoryClassMb = am?.memoryClass ?: 64
                // E.g. a memory class of 256 gives 32 MiB, and 48 gives 6, floored to 8 MiB.
                val budgetMb = (memoryClassMb / 8).coerceAtLeast(8)
                object : LruCache<String, ImageBitmap>(budgetMb * 1024 * 1024) {
                    // Counts 4 bytes per pixel, in the same byte unit as the budget. E.g. 512×512
                    // is 1 MiB.
                    override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
                }.also { cache = it }
            }
        }

    /** Cached bitmap only — never touches the asset store. */
    fun peek(context: Context, asset: String, px: Int): ImageBitmap? =
        cache(context).get(cacheKey(asset, sample(px)))

    /**
     * Decode (or return the cached) bitmap for [asset], sampled to roughly
     * [px] render pixels. Returns null if the asset is missing or can't be
     * decoded.
     */
    fun load(context: Context, asset: String, px: Int): ImageBitmap? {
        val sample = sample(px)
        val key = cacheKey(asset, sample)
        val c = cache(context)
        c.get(key)?.let { return it }
        // A missing asset throws and a failed decode gives null. Both return null and cache
        // nothing, so a later call tries again.
        val decoded = runCatching {
            context.assets.open(asset).use { input ->
                BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }.getOrNull() ?: return null
        val bmp = decoded.asImageBitmap()
        c.put(key, bmp)
        return bmp
    }

    /** Power-of-two decode sample for a render size of [px] pixels. */
    private fun sample(px: Int): Int = when {
        // E.g. 300 px decodes at full size, 200 px at half and 100 px at a quarter per side.
        px > 256 -> 1
        px > 128 -> 2
        else -> 4
    }

    private fun cacheKey(asset: String, sample: Int): String = "$asset@$sample"
}
