/*
 * Encodes an optional Quote as a presence tag byte, 0 for null and 1 otherwise, followed by the
 * Quote's encoding when present.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeQuote: FfiConverterRustBuffer<Quote?> {
    override fun read(buf: ByteBuffer): Quote? {
        if (buf.get().toInt() == 0) return null
        return FfiConverterTypeQuote.read(buf)
    }

    override fun allocationSize(value: Quote?): ULong {
        // Null costs only the tag byte; otherwise the size is one byte plus the inner size.
        if (value == null) return 1UL
        else return 1UL + FfiConverterTypeQuote.allocationSize(value)
    }

    override fun write(value: Quote?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeQuote.write(value, buf)
        }
    }
}
