package org.taltanex.chat.call

import kotlinx.coroutines.launch
import org.webrtc.IceCandidate

/**
 * Collects a locally gathered ICE candidate and, unless a flush is already pending,
 * schedules a delayed flush to the peer.
 */
internal fun CallManager.handleIceCandidate(observer: CallManager.Observer, candidate: IceCandidate) {
    if (session != observer.s) return
    // Candidates are kept as SDP attribute lines.
    observer.s.localCandidates.add("a=" + candidate.sdp)
    // A missing or finished job means no flush is pending. Candidates added while a flush is
    // active wait and go out with it.
    if (observer.s.flushJob?.isActive != true) {
        observer.s.flushJob = scope.launch { flushIceCandidates(observer) }
    }
}
