/*
 * Encodes a HistoryTransfer as an unsigned int for days followed by a boolean for includeMedia.
 * read passes both positionally to the constructor, so the constructor's parameter order must
 * match the write order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeHistoryTransfer : FfiConverterRustBuffer<HistoryTransfer> {
    override fun read(buf: ByteBuffer): HistoryTransfer {
        return HistoryTransfer(
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: HistoryTransfer) = (
            FfiConverterUInt.allocationSize(value.`days`)
            + FfiConverterBoolean.allocationSize(value.`includeMedia`)
    )

    override fun write(value: HistoryTransfer, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`days`, buf)
        FfiConverterBoolean.write(value.`includeMedia`, buf)
    }
}
