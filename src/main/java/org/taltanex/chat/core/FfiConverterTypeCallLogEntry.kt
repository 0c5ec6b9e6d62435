/*
 * Serializes a CallLogEntry into a ByteBuffer field by field and rebuilds it by reading the same
 * fields back. The encoding carries no field names or tags, so read, write and allocationSize must
 * all walk id, peer, callId, video, outgoing, startedAt, durationSecs, missed and outcome in one
 * fixed order. allocationSize adds up each field converter's own size so the buffer can be sized
 * before write runs.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallLogEntry: FfiConverterRustBuffer<CallLogEntry> {
    override fun read(buf: ByteBuffer): CallLogEntry {
        // Arguments are positional, so their order must follow the constructor's parameter order
        // as well as the write order below.
        return CallLogEntry(
            FfiConverterLong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeCallOutcome.read(buf),
        )
    }

    override fun allocationSize(value: CallLogEntry) = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterByteArray.allocationSize(value.peer) +
            FfiConverterULong.allocationSize(value.callId) +
            FfiConverterBoolean.allocationSize(value.video) +
            FfiConverterBoolean.allocationSize(value.outgoing) +
            FfiConverterULong.allocationSize(value.startedAt) +
            FfiConverterUInt.allocationSize(value.durationSecs) +
            FfiConverterBoolean.allocationSize(value.missed) +
            FfiConverterTypeCallOutcome.allocationSize(value.outcome)
    )

    override fun write(value: CallLogEntry, buf: ByteBuffer) {
        FfiConverterLong.write(value.id, buf)
        FfiConverterByteArray.write(value.peer, buf)
        FfiConverterULong.write(value.callId, buf)
        // video and outgoing are both Booleans, so swapping these two writes would not fail but
        // would silently exchange the values on read.
        FfiConverterBoolean.write(value.video, buf)
        FfiConverterBoolean.write(value.outgoing, buf)
        FfiConverterULong.write(value.startedAt, buf)
        FfiConverterUInt.write(value.durationSecs, buf)
        FfiConverterBoolean.write(value.missed, buf)
        FfiConverterTypeCallOutcome.write(value.outcome, buf)
    }
}
