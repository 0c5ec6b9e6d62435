/*
 * Encodes a HistoryEstimate as three ULong fields in the order conversations, messages,
 * mediaBytes. Its size is the sum of those three fields. read passes the decoded values
 * positionally to the constructor, so the constructor's parameter order must match the write
 * order, or the counts are silently swapped.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeHistoryEstimate : FfiConverterRustBuffer<HistoryEstimate> {
    override fun read(buf: ByteBuffer): HistoryEstimate {
        return HistoryEstimate(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: HistoryEstimate) = (
            FfiConverterULong.allocationSize(value.`conversations`)
            + FfiConverterULong.allocationSize(value.`messages`)
            + FfiConverterULong.allocationSize(value.`mediaBytes`)
    )

    override fun write(value: HistoryEstimate, buf: ByteBuffer) {
        FfiConverterULong.write(value.`conversations`, buf)
        FfiConverterULong.write(value.`messages`, buf)
        FfiConverterULong.write(value.`mediaBytes`, buf)
    }
}
