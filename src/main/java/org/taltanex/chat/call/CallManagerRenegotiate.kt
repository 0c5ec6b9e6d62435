package org.taltanex.chat.call

import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.taltanex.chat.core.encodeCallRenegotiate
import org.webrtc.PeerConnection

/**
 * Create + send a fresh offer after the negotiation gate opens.
 *
 * Sequence: applyVideoDirection → createOffer → set local → CallRenegotiate, then a
 * watchdog ([recheckUnanswered]) that gives the offer up on timeout. While a negotiation is in flight or the
 * signaling state is not stable, the request is only marked as pending.
 */
internal suspend fun CallManager.renegotiate(session: CallManager.Session, connection: PeerConnection) {
    session.sdp.withLock {
        // The lock may have been waited on while the call ended or was replaced; a stale session
        // must not touch the current connection.
        if (this.session !== session) return
        // Requests that overlap an in-flight offer collapse into one pending flag instead of
        // queueing separate offers.
        if (session.negotiating || connection.signalingState() != PeerConnection.SignalingState.STABLE) {
            session.negotiatePending = true
            return
        }
        session.negotiatePending = false
        try {
            applyVideoDirection(session, connection)
            val offer = connection.createOfferAwait()
            connection.setLocal(offer)
            // Set only after the local description is applied, so the watchdog and rollback see an
            // offer that actually exists.
            session.negotiating = true
            send(
                session.peer,
                encodeCallRenegotiate(
                    session.callId,
                    false,
                    session.cameraOn,
                    offer.description,
                ),
            )
            // Rollback watchdog: roll back if the offer is still unanswered after the timeout.
            session.renegotiateTimeout?.cancel()
            // Any earlier timer is cancelled first, so only the newest offer's watchdog can roll
            // back.
            session.renegotiateTimeout = scope.launch { recheckUnanswered(session, connection) }
        } catch (e: Exception) {
            Log.w("IceCall", "renegotiation failed", e)
            rollback(session, connection) // treated identically to the watchdog
        }
    }
}
