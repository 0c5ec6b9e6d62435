/*
 * Encodes a nullable ULong as a tag byte, 0 absent and 1 present, then FfiConverterULong's
 * encoding.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalULong: FfiConverterRustBuffer<ULong?> {
    override fun read(buf: ByteBuffer): ULong? {
        if (buf.get().toInt() == 0) return null
        return FfiConverterULong.read(buf)
    }

    override fun allocationSize(value: ULong?): ULong {
        if (value == null) return 1UL
        else return 1UL + FfiConverterULong.allocationSize(value)
    }

    override fun write(value: ULong?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            // The tag must precede the number so read can test it first.
            FfiConverterULong.write(value, buf)
        }
    }
}
