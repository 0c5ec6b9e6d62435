package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.QrCheck
import org.taltanex.chat.data.Core

/**
 * Checks a code scanned from the peer against our safety number and records the result.
 */
internal suspend fun verifyQrCode(
    name: String,
    core: Core,
    peer: ByteArray,
    bytes: ByteArray,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    contact: MutableState<Conversation?>,
    result: MutableState<Pair<Boolean, String>?>,
) {
    // Any thrown failure becomes null and falls to the "Couldn't check" branch. Only VERIFIED goes
    // on to setVerified.
    when (runCatching { core.client.checkVerificationQr(peer, bytes) }.getOrNull()) {
        QrCheck.VERIFIED -> setVerified(
            scope, busy, core, peer, contact, result, verified = true,
            "Safety numbers match. $name is verified.",
        )
        // A mismatch or invalid code only sets a message and never calls setVerified.
        QrCheck.MISMATCH -> result.value = false to
            "These codes don't match. You may be talking to someone else, or one of you reinstalled Frozen Chat. Compare the numbers over a call."
        QrCheck.INVALID -> result.value = false to
            "That isn't a Frozen Chat safety number code."
        // The check failed: say so rather than guess at the code.
        null -> result.value = false to
            "Couldn't check that code. Please try again."
    }
}
