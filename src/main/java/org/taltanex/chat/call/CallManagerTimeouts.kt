/*
 * Ring timers that wait RING_TIMEOUT_MS, then end a still-ringing incoming call as missed, or an
 * unanswered call as no answer.
 */
package org.taltanex.chat.call

import kotlinx.coroutines.delay
import org.taltanex.chat.core.CallOutcome
import org.taltanex.chat.core.HangupReason

// ---- timeouts ----

internal suspend fun CallManager.missedCallTimeout(session: CallManager.Session) {
    delay(CallManager.RING_TIMEOUT_MS)
    // The identity check stops a stale timer from ending a later session.
    if (this.session === session && phase(session) == CallPhase.Incoming) {
        end(session, "Missed call", hangup = null, outcome = CallOutcome.MISSED)
    }
}

internal suspend fun CallManager.noAnswerTimeout(session: CallManager.Session) {
    delay(CallManager.RING_TIMEOUT_MS)
    if (this.session === session && !session.answered) {
        end(session, "No answer", hangup = HangupReason.NORMAL, outcome = CallOutcome.NO_ANSWER)
    }
}
