package org.taltanex.chat.call

import android.util.Log
import kotlinx.coroutines.sync.withLock
import org.taltanex.chat.core.CallSignal
import org.taltanex.chat.core.encodeCallRenegotiate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal suspend fun CallManager.answerReoffer(
    session: CallManager.Session,
    connection: PeerConnection,
    request: CallSignal.Renegotiate,
) {
    session.sdp.withLock {
        // The call may have been replaced while this waited for the lock; a re-offer for an old
        // session is dropped.
        if (this.session !== session) return@withLock
        val stable = !session.negotiating &&
            connection.signalingState() == PeerConnection.SignalingState.STABLE
        // Glare: when we're not stable, the callee rolls back its own pending
        // offer and takes the peer's; the caller keeps its offer and ignores
        // this re-offer.
        val proceed = when {
            stable -> true
            !session.outgoing -> {
                rollback(session, connection)
                // Our rolled-back offer is renegotiated once this one settles.
                session.negotiatePending = true
                true
            }
            else -> false
        }
        // When not proceeding nothing is sent back; the caller waits for the answer to its own
        // offer.
        if (proceed) try {
            val offer = SessionDescription(SessionDescription.Type.OFFER, request.sdp)
            connection.setRemote(offer)
            applyVideoDirection(session, connection) // before creating the answer
            val answer = connection.createAnswerAwait()
            connection.setLocal(answer)
            send(session.peer, encodeCallRenegotiate(
                session.callId, true, session.cameraOn, answer.description))
            // Skipped when answering fails, so remote video changes only together with a sent
            // answer.
            remoteVideo(session, request.video)
        } catch (e: Exception) {
            Log.w("IceCall", "answering a re-offer failed", e)
            // Best-effort: roll back a still-pending remote offer so the next
            // negotiation starts from a clean state.
            runCatching {
                // Only a remote offer that is still pending can be rolled back; once setLocal
                // succeeds the state is stable again.
                if (connection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER)
                    connection.setRemote(SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            }
        }
    }
    // A local offer rolled back above is offered again now that the lock is released.
    if (session.negotiatePending && this.session === session) this.renegotiate(session, connection)
}
