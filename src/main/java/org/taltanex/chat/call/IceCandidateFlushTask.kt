package org.taltanex.chat.call

import kotlinx.coroutines.delay

/**
 * Flushes the locally gathered ICE candidates after a short delay,
 * so candidates gathered close together are sent as one batch.
 */
internal suspend fun CallManager.flushIceCandidates(observer: CallManager.Observer) {
    // Candidates gathered within this 250 ms window go out in a single flush.
    delay(250)
    flushCandidates(observer.s)
}
