/*
 * Models call-signalling messages as a sealed set of data variants, each carrying a ULong callId
 * so a receiver can match it to one call; a `when` expression over CallSignal must cover all six.
 */
package org.taltanex.chat.core

sealed class CallSignal {
    data class Offer(val callId: ULong, val video: Boolean, val sdp: String) : CallSignal() {
        companion object
    }
    data class Answer(val callId: ULong, val sdp: String) : CallSignal() {
        companion object
    }
    /**
     * Ice carries a list of candidate strings per message; nothing here stops the list from being
     * empty.
     */
    data class Ice(val callId: ULong, val candidates: List<String>) : CallSignal() {
        companion object
    }
    data class Hangup(val callId: ULong, val reason: HangupReason) : CallSignal() {
        companion object
    }
    data class Busy(val callId: ULong) : CallSignal() {
        companion object
    }
    data class Renegotiate(
        val callId: ULong,
        val answer: Boolean,
        val video: Boolean,
        val sdp: String,
    ) : CallSignal() {
        companion object
    }

    companion object
}
