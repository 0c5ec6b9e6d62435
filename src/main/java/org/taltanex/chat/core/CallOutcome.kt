package org.taltanex.chat.core

/**
 * How a call attempt ended.
 */
enum class CallOutcome {
    /** Connected, then hung up. */
    ANSWERED,
    /** Never answered. */
    MISSED,
    /** Callee declined. */
    DECLINED,
    /** No answer from the peer. */
    NO_ANSWER,
    /** Hung up while still ringing. */
    CANCELLED,
    /** Callee was busy. */
    BUSY,
    /** Setup failed. */
    FAILED,
    /** Answered on another device. */
    ANSWERED_ELSEWHERE;

    /**
     * Empty so callers can declare extension functions callable as CallOutcome.name().
     */
    companion object
}
