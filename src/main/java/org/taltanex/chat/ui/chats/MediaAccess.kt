package org.taltanex.chat.ui.chats

/** Level of media access. */
enum class MediaAccess { Full, Partial, None }
