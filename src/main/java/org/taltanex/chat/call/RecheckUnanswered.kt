package org.taltanex.chat.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.webrtc.PeerConnection

/**
 * After 10 seconds, reports the offer as unanswered if this session is still
 * the current one and is still negotiating.
 */
internal suspend fun CallManager.recheckUnanswered(
    session: CallManager.Session,
    connection: PeerConnection,
) {
    // Waits outside the lock so an answer can be applied meanwhile; the check itself runs under
    // it.
    delay(10_000L)
    session.sdp.withLock {
        if (this.session === session && session.negotiating) this.unanswered(session, connection)
    }
}
