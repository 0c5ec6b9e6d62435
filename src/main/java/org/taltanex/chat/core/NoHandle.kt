package org.taltanex.chat.core

/** No handle set. */
object NoHandle
