/*
 * Adds a presence tag byte in front of FfiConverterTypeGroupSettings' encoding, so that
 * GroupSettings can be null when it crosses the buffer.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeGroupSettings : FfiConverterRustBuffer<GroupSettings?> {
    override fun read(buf: ByteBuffer): GroupSettings? {
        // The tag is read unconditionally, and the settings bytes are read only when it is
        // nonzero.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupSettings.read(buf)
    }

    override fun allocationSize(value: GroupSettings?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // This must stay equal to the number of bytes write produces for the same value.
            return 1UL + FfiConverterTypeGroupSettings.allocationSize(value)
        }
    }

    override fun write(
        value: GroupSettings?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupSettings.write(value, buf)
        }
    }
}
