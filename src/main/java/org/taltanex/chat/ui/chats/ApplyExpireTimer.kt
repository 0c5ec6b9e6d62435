/*
 * Asks the core client to set a peer's message expiry timer, storing the value it returns or
 * restoring [before] and showing an error text.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.data.Core

internal suspend fun applyExpireTimer(
    core: Core,
    peer: ByteArray,
    secs: UInt,
    timerState: MutableState<UInt>,
    before: UInt,
    timerErrorState: MutableState<String?>,
) {
    runCatching {
        core.client.setExpireTimer(peer, secs)
    }.onSuccess {
        timerState.value = it
    }.onFailure {
        timerState.value = before
        timerErrorState.value = describeError(it)
    }
}
