/*
 * Viewer wrapper that hands an attachment to decodeFull with 2048 as its second argument.
 */
package org.taltanex.chat.ui.chats

import org.taltanex.chat.core.Attachment

internal fun decodeFullForViewer(attachment: Attachment) =

  decodeFull(attachment, 2048)
