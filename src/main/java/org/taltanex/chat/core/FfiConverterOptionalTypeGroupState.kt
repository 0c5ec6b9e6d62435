/*
 * Handles an optional GroupState as one tag byte, 0 for absent or 1 for present, with
 * FfiConverterTypeGroupState's bytes after a 1.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeGroupState : FfiConverterRustBuffer<GroupState?> {
    override fun read(buf: ByteBuffer): GroupState? {
        // Null is recognised from the tag alone.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupState.read(buf)
    }

    override fun allocationSize(value: GroupState?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The result is the tag plus the state's own size, so null gives 1.
            return 1UL + FfiConverterTypeGroupState.allocationSize(value)
        }
    }

    override fun write(
        value: GroupState?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupState.write(value, buf)
        }
    }
}
