package org.taltanex.chat.ui.components

/** A grouped reaction on a message — emoji, how many, and whether the signed-in user is among them. */
data class ReactionChip(
  val emoji: String,
  val count: Int,
  val mine: Boolean,
)
