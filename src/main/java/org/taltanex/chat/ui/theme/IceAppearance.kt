package org.taltanex.chat.ui.theme

/** Palette, bubble style and text settings taken together. */
data class IceAppearance(
  val palette: IcePalette = IcePalettes.ice,
  val bubbles: BubbleStyle = BubbleStyle(),
  val text: IceTextSettings = IceTextSettings(),
)
