/*
 * Converts GroupReceipts to and from a ByteBuffer as three fields in a fixed order: the readers
 * sequence, the UInt count named of, and then the available flag.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupReceipts : FfiConverterRustBuffer<GroupReceipts> {
    override fun read(buf: ByteBuffer): GroupReceipts {
        // The arguments are positional, so this read order must match both the constructor
        // parameters and the write order.
        return GroupReceipts(
            FfiConverterSequenceTypeGroupReader.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Sum of the three field sizes; the readers part grows with the list length.
     */
    override fun allocationSize(value: GroupReceipts) = (
            FfiConverterSequenceTypeGroupReader.allocationSize(value.`readers`) +
            FfiConverterUInt.allocationSize(value.`of`) +
            FfiConverterBoolean.allocationSize(value.`available`)
    )

    override fun write(value: GroupReceipts, buf: ByteBuffer) {
            FfiConverterSequenceTypeGroupReader.write(value.`readers`, buf)
            FfiConverterUInt.write(value.`of`, buf)
            FfiConverterBoolean.write(value.`available`, buf)
    }
}
