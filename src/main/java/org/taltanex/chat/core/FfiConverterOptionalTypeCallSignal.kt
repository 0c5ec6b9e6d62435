/*
 * Wraps FfiConverterTypeCallSignal so a CallSignal may be absent: a zero byte stands for null, and
 * a one byte is followed by the signal's own encoding.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeCallSignal : FfiConverterRustBuffer<CallSignal?> {
    override fun read(buf: ByteBuffer): CallSignal? {
        // Any nonzero tag is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCallSignal.read(buf)
    }

    override fun allocationSize(value: CallSignal?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeCallSignal.allocationSize(value)
        }
    }

    override fun write(
        value: CallSignal?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            // No value bytes follow the 0.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCallSignal.write(value, buf)
        }
    }
}
