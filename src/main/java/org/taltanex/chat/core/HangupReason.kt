package org.taltanex.chat.core

/** Why a call or call invite ended (iCEcall). */
enum class HangupReason {
    /** Ended or hung up normally. */
    NORMAL,

    /** Declined. */
    DECLINED,

    /** Answered on another of the account's devices. */
    ACCEPTED_ELSEWHERE,
    /**
     * Kotlin requires this semicolon because members follow the entries.
     */
    ;

    companion object
}
