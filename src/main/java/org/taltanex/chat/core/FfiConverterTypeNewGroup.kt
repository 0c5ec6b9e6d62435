/*
 * Serializes NewGroup field by field into a ByteBuffer, handing each field to its own converter:
 * two strings, an optional string, optional group settings and a sequence of byte arrays for
 * members.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNewGroup: FfiConverterRustBuffer<NewGroup> {
    override fun read(buf: ByteBuffer): NewGroup {
        // Arguments are read in the exact order write emits them, because the buffer carries no
        // field tags; they map by position to the NewGroup constructor.
        return NewGroup(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalTypeGroupSettings.read(buf),
            FfiConverterSequenceByteArray.read(buf),
        )
    }

    /**
     * The size is the sum of each field's own size, matching exactly what write puts in.
     */
    override fun allocationSize(value: NewGroup) = (
            FfiConverterString.allocationSize(value.`title`) +
            FfiConverterString.allocationSize(value.`description`) +
            FfiConverterOptionalString.allocationSize(value.`photoPath`) +
            FfiConverterOptionalTypeGroupSettings.allocationSize(value.`settings`) +
            FfiConverterSequenceByteArray.allocationSize(value.`members`)
    )

    override fun write(value: NewGroup, buf: ByteBuffer) {
            FfiConverterString.write(value.`title`, buf)
            FfiConverterString.write(value.`description`, buf)
            FfiConverterOptionalString.write(value.`photoPath`, buf)
            FfiConverterOptionalTypeGroupSettings.write(value.`settings`, buf)
            FfiConverterSequenceByteArray.write(value.`members`, buf)
    }
}
