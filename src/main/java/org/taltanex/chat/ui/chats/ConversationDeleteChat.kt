/*
 * Deletes the chat with the peer; only on success does it forget the chat's appearance settings
 * under the peer's hex key and leave the screen.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.settings.AppPrefs

internal suspend fun deleteChat(
    core: Core, peer: ByteArray, context: Context,
    onBack: () -> Unit, errorState: MutableState<String?>,
) {
    runCatching { core.client.deleteChat(peer) }
        .onSuccess { AppPrefs.of(context).appearance.forgetChat(context, peer.hex()); onBack() }
        .onFailure { errorState.value = describeError(it) }
}
