/*
 * Serializes a License as two strings, an optional string and two ints, in that order. read builds
 * the License positionally, so its calls must follow the constructor's parameter order, and write
 * must emit the fields in that same order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeLicense: FfiConverterRustBuffer<License> {
    override fun read(buf: ByteBuffer): License {
        return License(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
        )
    }

    /**
     * The total must equal the bytes write puts into the buffer; the two ints add fixed amounts,
     * while the string parts grow with their text.
     */
    override fun allocationSize(value: License) = (
            FfiConverterString.allocationSize(value.tier) +
            FfiConverterString.allocationSize(value.status) +
            FfiConverterOptionalString.allocationSize(value.validUntil) +
            FfiConverterInt.allocationSize(value.maxDevices) +
            FfiConverterInt.allocationSize(value.maxFileMb)
    )

    override fun write(value: License, buf: ByteBuffer) {
            FfiConverterString.write(value.tier, buf)
            FfiConverterString.write(value.status, buf)
            // validUntil is nullable, so it goes through the optional-string converter rather than
            // the plain one used for tier and status.
            FfiConverterOptionalString.write(value.validUntil, buf)
            FfiConverterInt.write(value.maxDevices, buf)
            FfiConverterInt.write(value.maxFileMb, buf)
    }
}
