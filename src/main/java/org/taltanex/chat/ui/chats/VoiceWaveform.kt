package org.taltanex.chat.ui.chats

import java.util.Locale
import kotlin.math.log10
import kotlin.math.sin

/** Upper bound on the number of bytes in a downsampled waveform. */
const val MAX_WAVEFORM = 100

/** A drawn bar is never quite flat — even silence reads as a bar, not an absence. */
internal const val MIN_DRAWN_BAR = 0.22f

/** How many bars the recording screen draws. */
internal const val VOICE_BARS = 48

internal fun amplitudeLevel(amplitude: Int): Float {
    if (amplitude <= 0) return 0f
    // maps the last 50 dB below full scale onto 0..1
    val db = 20f * log10(amplitude.coerceAtMost(32767) / 32767.0)
    // For example, 32767 gives 0 dB and 1, 1036 gives about -30 dB and 0.4, and below about 104
    // gives 0.
    return ((db + 50.0) / 50.0).toFloat().coerceIn(0f, 1f)
}

/**
 * Reduces the levels to at most [max] bytes, each the peak of its slice of the take
 * scaled to 0..255.
 */
fun downsampleWaveform(levels: List<Float>, max: Int = MAX_WAVEFORM): ByteArray {
    // Empty input or a non-positive max gives an empty array.
    if (levels.isEmpty() || max <= 0) return ByteArray(0)
    val n = minOf(levels.size, max)
    return ByteArray(n) { i ->
        val from = levels.size * i / n
        // Each byte covers at least one level. For example, 250 levels into 100 bytes gives slices
        // of 2 or 3.
        val to = maxOf(from + 1, levels.size * (i + 1) / n)
        var peak = 0f
        for (j in from until to) peak = maxOf(peak, levels[j])
        (peak.coerceIn(0f, 1f) * 255f + 0.5f).toInt().toByte()
    }
}

internal const val FLAT_BAR = 0.12f

/** Waveform bytes as drawable bars: peaks per bar, normalised so the loudest fills the height. */
internal fun voiceBars(waveform: ByteArray, bars: Int = VOICE_BARS): FloatArray {
    if (waveform.isEmpty()) return FloatArray(bars) { FLAT_BAR }
    // Reads each byte as unsigned 0..255, so a stored 200 is not -56.
    val peaks = IntArray(waveform.size) { i -> waveform[i].toInt() and 0xff }
    val out = FloatArray(bars) { i ->
        val from = peaks.size * i / bars
        val to = maxOf(from + 1, peaks.size * (i + 1) / bars)
        peaks.maxInRange(from, minOf(to, peaks.size)).toFloat()
    }
    // An all-zero waveform draws as flat bars.
    val top = out.max().takeIf { it > 0f } ?: return FloatArray(bars) { FLAT_BAR }
    return FloatArray(bars) { (out[it] / top).coerceIn(FLAT_BAR, 1f) }
}

/**
 * How bars are drawn. When every bar sits at the flat floor, synthetic bars derived from
 * [seed] are drawn instead, so each note gets its own stable shape; otherwise the bars keep
 * their contrast and are mapped into the same visible range.
 */
internal fun displayBars(bars: FloatArray, seed: Long): FloatArray {
    if (bars.isEmpty()) return bars
    // Bars sitting at FLAT_BAR (0.12) count as flat.
    val isFlat = bars.all { it <= 0.1201f }
    if (!isFlat) {
        // real data: keep its contrast, map 0..1 into MIN_DRAWN_BAR..1 so quiet bars stay visible
        return FloatArray(bars.size) { (bars[it].coerceIn(0f, 1f) * (1f - MIN_DRAWN_BAR)) + MIN_DRAWN_BAR }
    }
    // The same seed always yields the same shape. Heights fall in 0.22..0.42.
    var state = 0x5DEECE66DL xor seed
    return FloatArray(bars.size) { i ->
        state = state * 6364136223846793005L + 1442695040888963407L
        val jitter = (state ushr 33 and 0xFFFF).toFloat() / 0xFFFF
        val bump = (sin(i * 0.55f).toFloat() * 0.5f) + 0.5f
        0.2f * bump * (0.45f * jitter + 0.55f) + MIN_DRAWN_BAR
    }
}

private fun IntArray.maxInRange(from: Int, to: Int): Int {
    var peak = 0
    for (i in from until to) peak = maxOf(peak, this[i])
    return peak
}

fun voiceClock(ms: Long): String {
    // Negative input clamps to 0. For example, 65000 gives "1:05" and 3725000 gives "1:02:05".
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = total / 60 % 60
    val s = total % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.ROOT, "%d:%02d", m, s)
}
