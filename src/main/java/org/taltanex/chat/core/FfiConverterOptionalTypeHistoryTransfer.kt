/*
 * Encodes an optional HistoryTransfer as a one-byte presence tag, then the value's own encoding
 * when present; read, write and allocationSize share this layout.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeHistoryTransfer: FfiConverterRustBuffer<HistoryTransfer?> {
    override fun read(buf: ByteBuffer): HistoryTransfer? {
        // Only a 0 tag yields null; any other tag byte is read as present.
        if (buf.get().toInt() == 0) return null
        return FfiConverterTypeHistoryTransfer.read(buf)
    }

    override fun allocationSize(value: HistoryTransfer?): ULong {
        if (value == null) return 1UL
        else return 1UL + FfiConverterTypeHistoryTransfer.allocationSize(value)
    }

    override fun write(value: HistoryTransfer?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeHistoryTransfer.write(value, buf)
        }
    }
}
