/*
 * Deletes the chat with a peer through the core client, raising the deleting flag while the call
 * runs.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.settings.AppPrefs

internal suspend fun deleteContact(
    deleting: MutableState<Boolean>,
    core: Core,
    peer: ByteArray,
    context: Context,
    onBack: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    deleteError: MutableState<String?>,
) {
    deleting.value = true
    runCatching {
        core.client.deleteChat(peer)
    }.onSuccess {
        // Only after a successful delete are the appearance settings stored under the peer's hex
        // id forgotten, the confirm dialog closed and onBack called.
        AppPrefs.of(context).appearance.forgetChat(context, peer.hex())
        confirmDelete.value = false
        onBack()
    }.onFailure {
        deleteError.value = describeError(it)
    }
    deleting.value = false
}
