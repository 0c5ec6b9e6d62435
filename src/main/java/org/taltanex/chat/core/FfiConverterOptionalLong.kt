/*
 * Encodes a nullable Long as a one-byte presence tag, followed by FfiConverterLong's encoding of
 * the value only when present; read, write and allocationSize must agree on this layout.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalLong : FfiConverterRustBuffer<kotlin.Long?> {
    override fun read(buf: ByteBuffer): kotlin.Long? {
        // Only a zero tag means null; any other byte counts as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterLong.read(buf)
    }

    override fun allocationSize(value: kotlin.Long?): ULong {
        if (value == null) {
            // A null costs just its tag byte.
            return 1UL
        } else {
            return 1UL + FfiConverterLong.allocationSize(value)
        }
    }

    override fun write(
        value: kotlin.Long?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterLong.write(value, buf)
        }
    }
}
