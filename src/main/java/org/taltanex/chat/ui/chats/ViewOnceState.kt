package org.taltanex.chat.ui.chats

/** State of a view-once item. */
enum class ViewOnceState { Sealed, Waiting, Opened, Expired }
