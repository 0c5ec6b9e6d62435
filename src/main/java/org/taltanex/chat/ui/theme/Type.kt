/*
 * Defines the app's Material 3 type scale as one fixed Typography value, plus two standalone text
 * styles. Display and title roles use thin weights and wide letter spacing, while only the body
 * roles set explicit line heights. iceTypography takes IceTypography as its base and returns a
 * copy with a chosen font family. Slots not passed to the Typography constructor keep Material's
 * defaults.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Pure Type Scale: thin fonts, large size, wide letter-spacing.
val IceTypography: Typography = Typography(
    // Display
    displayLarge = TextStyle(
        fontSize = 48.sp,
        fontWeight = FontWeight.ExtraLight,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.1.em,
    ),
    displayMedium = TextStyle(
        fontSize = 36.sp,
        fontWeight = FontWeight.ExtraLight,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.1.em,
    ),
    // Headline
    headlineMedium = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Light,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.05.em,
    ),
    // Title
    titleLarge = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Light,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.2.em,
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
    ),
    // Body
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 21.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 17.sp,
    ),
    // Labels & overlines
    labelLarge = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
    ),
    labelSmall = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
    ),
)

/** Returns the base Typography with the requested font family applied to each defined style. */
fun iceTypography(family: FontFamily?): Typography {
    // A null family returns the shared scale itself, so every defined style stays
    // FontFamily.SansSerif.
    if (family == null) return IceTypography
    val base = IceTypography
    // Only fontFamily is replaced, so size, weight, spacing and line height are kept. For example,
    // bodyMedium stays 14.sp with a 21.sp line height.
    fun ts(s: TextStyle): TextStyle = s.copy(fontFamily = family)
    // Only the ten styles set in IceTypography get the new family. Other Material slots, such as
    // headlineLarge or labelMedium, keep their default family, so a custom font does not reach
    // them.
    return base.copy(
        displayLarge = ts(base.displayLarge),
        displayMedium = ts(base.displayMedium),
        headlineMedium = ts(base.headlineMedium),
        titleLarge = ts(base.titleLarge),
        titleMedium = ts(base.titleMedium),
        bodyLarge = ts(base.bodyLarge),
        bodyMedium = ts(base.bodyMedium),
        bodySmall = ts(base.bodySmall),
        labelLarge = ts(base.labelLarge),
        labelSmall = ts(base.labelSmall),
    )
}

// Special treatments beyond the scale.

val IceMicroLabel = TextStyle(
    color = IceSoft,
    fontSize = 11.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.SansSerif,
    letterSpacing = 0.3.em,
)

/**
 * Monospace gives every character the same advance width, so strings of equal length take equal
 * width. iceTypography does not change this style or IceMicroLabel, because it only rewrites the
 * scale.
 */
val IceSafetyNumber = TextStyle(
    color = IceText,
    fontSize = 18.sp,
    fontWeight = FontWeight.Light,
    fontFamily = FontFamily.Monospace,
    letterSpacing = 0.1.em,
)
