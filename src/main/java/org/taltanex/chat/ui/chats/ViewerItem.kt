package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.Message

/** A viewer page: the message carrying one attachment. */
data class ViewerItem(val message: Message, val attachment: Attachment)
