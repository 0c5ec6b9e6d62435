package org.taltanex.chat.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

/**
 * Decodes the image file at [path] turned upright by its EXIF rotation, scaled down so its
 * longer side is at most [maxSide] px and, with [square], centre-cropped to a square. Null when the
 * file can't be read or decoded.
 */
fun decodeUpright(path: String, maxSide: Int, square: Boolean = false): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // Power-of-two subsampling first, so a large photo is never decoded at full size.
    var sample = 1
    while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val bmp = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    bmp?.let { upright(it, ExifInterface(path), maxSide, square) }
}.getOrNull()

/** A small image held in memory (e.g. a thumbnail), decoded whole and turned upright. */
fun decodeUpright(bytes: ByteArray): Bitmap? = runCatching {
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?.let { upright(it, ExifInterface(bytes.inputStream()), Int.MAX_VALUE, false) }
}.getOrNull()

private fun upright(b: Bitmap, exif: ExifInterface, maxSide: Int, square: Boolean): Bitmap {
    val w = if (square) minOf(b.width, b.height) else b.width
    val h = if (square) w else b.height
    val scale = minOf(1f, maxSide.toFloat() / maxOf(w, h))
    val m = Matrix().apply {
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
        }
        postScale(scale, scale)
    }
    // Nothing to turn, crop or shrink: the decoded bitmap is returned as it is.
    if (m.isIdentity && w == b.width && h == b.height) return b
    return Bitmap.createBitmap(b, (b.width - w) / 2, (b.height - h) / 2, w, h, m, true)
}
