/*
 * Lets an absent AccountInfo be passed in a buffer: one tag byte, then
 * FfiConverterTypeAccountInfo's bytes only when a value exists.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeAccountInfo : FfiConverterRustBuffer<AccountInfo?> {
    override fun read(buf: ByteBuffer): AccountInfo? {
        // The tag is consumed in every case, so the position always moves forward by at least one
        // byte.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAccountInfo.read(buf)
    }

    override fun allocationSize(value: AccountInfo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra 1UL is the tag that write puts before the record.
            return 1UL + FfiConverterTypeAccountInfo.allocationSize(value)
        }
    }

    override fun write(
        value: AccountInfo?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeAccountInfo.write(value, buf)
        }
    }
}
