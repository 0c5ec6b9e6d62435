package org.taltanex.chat.core

/** One emoji on a message: how many reacted with it and whether this account did. */
data class Reaction(
    var emoji: String,
    var count: UInt,
    var mine: Boolean,
) {
    companion object
}
