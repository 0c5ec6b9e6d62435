package org.taltanex.chat.ui.components

/** Message delivery state. */
enum class BubbleStatus { Sending, Sent, Delivered, Read, Failed }
