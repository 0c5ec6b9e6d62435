package org.taltanex.chat.call

import android.util.Log
import kotlinx.coroutines.sync.withLock
import org.taltanex.chat.core.CallSignal
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Applies the peer's renegotiation `[CallSignal.Renegotiate]` answer SDP.
 * Ignored unless the session is still current and renegotiating; a refused answer is rolled back.
 * Afterwards a renegotiation requested in the meantime is started.
 */
internal suspend fun CallManager.handleReanswer(s: CallManager.Session, pc: PeerConnection, re: CallSignal.Renegotiate) {
    s.sdp.withLock {
        // Checked inside the lock, so no other SDP step can run between this check and applying
        // the answer.
        if (session != s || !s.negotiating) return@withLock
        // Cancelled before applying, whether the answer is then accepted or refused.
        s.renegotiateTimeout?.cancel()
        try {
            pc.setRemote(SessionDescription(SessionDescription.Type.ANSWER, re.sdp))
            // Cleared only once the answer is accepted. A refused answer goes through rollback
            // instead.
            s.negotiating = false
            remoteVideo(s, re.video)
        } catch (e: Exception) {
            Log.w("IceCall", "re-answer refused", e)
            rollback(s, pc)
        }
    }
    // Start a renegotiation that was requested while this one was in progress.
    if (s.negotiatePending && session == s) renegotiate(s, pc)
}
