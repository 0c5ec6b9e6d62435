/*
 * Downloads a video attachment through the core client, turning any thrown error into a described
 * message.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.data.Core

/** Downloads the attachment, recording any failure in [failed]. */
private suspend fun downloadVideo(core: Core, attachment: Attachment, failed: MutableState<String?>) {
    // A successful result is discarded, so only a failure changes state.
    runCatching { core.client.downloadAttachment(attachment.id) }
        .onFailure { failed.value = describeError(it) }
}
