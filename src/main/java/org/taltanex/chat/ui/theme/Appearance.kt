package org.taltanex.chat.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** The bubble style used when painting chat bubbles. */
val LocalBubbleStyle = staticCompositionLocalOf { BubbleStyle() }
