/*
 * Declares the corner radii used by Material components and by chat bubbles.
 */
package org.taltanex.chat.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/** Radii used across the app. */
val IceShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(44.dp),
)

val IcePill = CircleShape
/**
 * The arguments run top-start, top-end, bottom-end, bottom-start, so own bubbles get a 6dp
 * bottom-end corner. BubbleOtherShape mirrors this with 6dp at bottom-start.
 */
val BubbleOwnShape = RoundedCornerShape(18.dp, 18.dp, 6.dp, 18.dp)
val BubbleOtherShape = RoundedCornerShape(18.dp, 18.dp, 18.dp, 6.dp)
