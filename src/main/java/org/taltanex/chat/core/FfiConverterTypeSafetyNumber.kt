/*
 * Converts a SafetyNumber to and from a byte buffer as its list of group strings followed by its
 * qr bytes; read, allocationSize and write all keep that order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeSafetyNumber: FfiConverterRustBuffer<SafetyNumber> {
    override fun read(buf: ByteBuffer): SafetyNumber = SafetyNumber(
        FfiConverterSequenceString.read(buf),
        FfiConverterByteArray.read(buf),
    )

    /**
     * Adds the encoded size of the string list to that of the byte array.
     */
    override fun allocationSize(value: SafetyNumber) = (
            FfiConverterSequenceString.allocationSize(value.groups) +
            FfiConverterByteArray.allocationSize(value.qr)
    )

    override fun write(value: SafetyNumber, buf: ByteBuffer) {
        FfiConverterSequenceString.write(value.groups, buf)
        FfiConverterByteArray.write(value.qr, buf)
    }
}
