/*
 * Routes a tap on one message's attachment. View-once messages open their own viewer, videos and
 * images that have not expired open in-screen viewers through Compose state, and everything else
 * goes to openOrDownload with a callback that writes errorState.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.AttachmentState
import org.taltanex.chat.core.Message

internal class AttachmentClickAction(
    private val message: Message,
    private val voice: VoicePlayer,
    private val context: Context,
    private val scope: CoroutineScope,
    private val viewOnceOpen: MutableState<Message?>,
    private val videoViewing: MutableState<Long?>,
    private val viewing: MutableState<Long?>,
    private val errorState: MutableState<String?>
) : (Attachment) -> Unit {
    override fun invoke(a: Attachment) {
        // View-once is tested first, so its attachments never reach the video, image or file
        // branches. Outgoing, already viewed or expired view-once messages do nothing on tap.
        if (message.viewOnce) {
            if (!message.outgoing && message.viewedAt == null && !message.viewOnceExpired) {
                voice.stop()
                viewOnceOpen.value = message
            }
        } else if (isVideo(a) && a.state != AttachmentState.EXPIRED) {
            // Voice playback stops before the video and view-once viewers open, but the image
            // branch leaves it playing.
            voice.stop()
            videoViewing.value = a.id
        } else if (isImage(a) && a.state != AttachmentState.EXPIRED) {
            viewing.value = a.id
        } else {
            openOrDownload(context, scope, a, message.outgoing, SetErrorAction(errorState))
        }
    }
}
