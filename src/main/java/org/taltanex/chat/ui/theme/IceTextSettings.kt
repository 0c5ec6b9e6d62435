package org.taltanex.chat.ui.theme

/** User text preferences: typeface, size scale, weight, and which screens honour them. */
data class IceTextSettings(
    val font: IceFont = IceFont.System,
    val scale: Float = 1f,
    val weight: String = IceWeight.REGULAR,
    val chatOnly: Boolean = false    // apply to chat only
)
