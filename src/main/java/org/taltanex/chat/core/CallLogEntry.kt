package org.taltanex.chat.core

/**
 * One structured call-history entry.
 */
data class CallLogEntry(
    /** Local id. */
    var id: kotlin.Long,
    /** The other party's identity. */
    var peer: ByteArray,
    /** The call id. */
    var callId: kotlin.ULong,
    /** Whether the call was a video call. */
    var video: kotlin.Boolean,
    /** `false` = incoming, `true` = outgoing. */
    var outgoing: kotlin.Boolean,
    /** When the attempt started. */
    var startedAt: kotlin.ULong,
    /** Call duration in seconds. */
    var durationSecs: kotlin.UInt,
    /** Whether the attempt counts as missed. */
    var missed: kotlin.Boolean,
    /** How the attempt ended. */
    var outcome: CallOutcome
) {
    /**
     * Generated equality compares peer by array reference, so copies holding identical bytes are
     * unequal. The empty companion exists for extension functions.
     */
    companion object
}
