/*
 * Encodes the CallSignal variants as a 4-byte tag followed by that variant's fields, and decodes
 * them by switching on the tag. Tags run 1 for Offer, 2 Answer, 3 Ice, 4 Hangup, 5 Busy and 6
 * Renegotiate. read, allocationSize and write must agree on both this numbering and the field
 * order inside each variant. Every variant begins with callId, and the rest of the payload
 * differs.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallSignal : FfiConverterRustBuffer<CallSignal> {
    override fun read(buf: ByteBuffer): CallSignal {
        // The tag is consumed first, so each branch reads only its own fields. A tag outside 1 to
        // 6, including 0, throws before any field is read.
        return when(buf.getInt()) {
            1 -> CallSignal.Offer(
                FfiConverterULong.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterString.read(buf),
                )

            2 -> CallSignal.Answer(
                FfiConverterULong.read(buf),
                FfiConverterString.read(buf),
                )

            3 -> CallSignal.Ice(
                FfiConverterULong.read(buf),
                FfiConverterSequenceString.read(buf),
                )

            4 -> CallSignal.Hangup(
                FfiConverterULong.read(buf),
                FfiConverterTypeHangupReason.read(buf),
                )

            5 -> CallSignal.Busy(
                FfiConverterULong.read(buf),
                )

            // Renegotiate carries two adjacent Booleans, answer then video, and nothing on the
            // wire tells them apart, so this read order must match write.
            6 -> CallSignal.Renegotiate(
                FfiConverterULong.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterString.read(buf),
                )

            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each size is the 4-byte tag plus the sizes the field converters report. For example, Busy
     * needs 4 plus the ULong size of callId, and Ice adds whatever FfiConverterSequenceString
     * reports for all its candidates.
     */
    override fun allocationSize(value: CallSignal) = when(value) {
        is CallSignal.Offer -> (
            4UL
            + FfiConverterULong.allocationSize(value.callId)
            + FfiConverterBoolean.allocationSize(value.video)
            + FfiConverterString.allocationSize(value.sdp)
        )

        is CallSignal.Answer -> (
            4UL
            + FfiConverterULong.allocationSize(value.callId)
            + FfiConverterString.allocationSize(value.sdp)
        )

        is CallSignal.Ice -> (
            4UL
            + FfiConverterULong.allocationSize(value.callId)
            + FfiConverterSequenceString.allocationSize(value.candidates)
        )

        is CallSignal.Hangup -> (
            4UL
            + FfiConverterULong.allocationSize(value.callId)
            + FfiConverterTypeHangupReason.allocationSize(value.reason)
        )

        is CallSignal.Busy -> (
            4UL
            + FfiConverterULong.allocationSize(value.callId)
        )

        is CallSignal.Renegotiate -> (
            4UL
            + FfiConverterULong.allocationSize(value.callId)
            + FfiConverterBoolean.allocationSize(value.answer)
            + FfiConverterBoolean.allocationSize(value.video)
            + FfiConverterString.allocationSize(value.sdp)
        )

    }

    override fun write(value: CallSignal, buf: ByteBuffer) {
        when(value) {
            is CallSignal.Offer -> {
                // The tag is written before the fields because read needs it to pick the variant,
                // and these numbers must stay equal to the read cases.
                buf.putInt(1)
                FfiConverterULong.write(value.callId, buf)
                FfiConverterBoolean.write(value.video, buf)
                FfiConverterString.write(value.sdp, buf)
                // Each branch ends in Unit so every arm of the when has the same type.
                Unit
            }
            is CallSignal.Answer -> {
                buf.putInt(2)
                FfiConverterULong.write(value.callId, buf)
                FfiConverterString.write(value.sdp, buf)
                Unit
            }
            is CallSignal.Ice -> {
                buf.putInt(3)
                FfiConverterULong.write(value.callId, buf)
                FfiConverterSequenceString.write(value.candidates, buf)
                Unit
            }
            is CallSignal.Hangup -> {
                buf.putInt(4)
                FfiConverterULong.write(value.callId, buf)
                FfiConverterTypeHangupReason.write(value.reason, buf)
                Unit
            }
            is CallSignal.Busy -> {
                buf.putInt(5)
                FfiConverterULong.write(value.callId, buf)
                Unit
            }
            is CallSignal.Renegotiate -> {
                buf.putInt(6)
                FfiConverterULong.write(value.callId, buf)
                FfiConverterBoolean.write(value.answer, buf)
                FfiConverterBoolean.write(value.video, buf)
                FfiConverterString.write(value.sdp, buf)
                Unit
            }
        }
    }

}
