package org.taltanex.chat.ui.components

/** One choice of a [PillSelect]: the stored [value] and the [label] shown on the pill. */
data class PillOption(val value: String, val label: String)
