package org.taltanex.chat.ui.components

/** A quoted message shown inside a bubble (sender + text). */
data class BubbleQuote(val author: String, val text: String)
