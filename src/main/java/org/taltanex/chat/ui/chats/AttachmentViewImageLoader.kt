/*
 * Acts as a suspending image loader that returns attachmentPreview for one attachment, passing 720
 * and ignoring the scope argument.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.core.Attachment

internal class AttachmentViewImageLoader(
    private val attachment: Attachment
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(p1: CoroutineScope): ImageBitmap? {
        return attachmentPreview(attachment, 720)
    }
}
