/*
 * Downloads an attachment by id through the core client and reports any failure as text.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.data.Core

internal suspend fun downloadAttachmentForViewer(

  core: Core,

  attachment: Attachment,

  failed: MutableState<String?>,

) {

  // A failure is not rethrown; its description goes into failed, which a successful download
  // leaves untouched.
  runCatching { core.client.downloadAttachment(attachment.id) }.onFailure { cause ->

    failed.value = describeError(cause)

  }

}
