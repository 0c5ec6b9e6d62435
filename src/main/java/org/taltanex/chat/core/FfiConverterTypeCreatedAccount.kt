/*
 * Reads and writes CreatedAccount as the accountId bytes, deviceNo as a UShort, the licenseTier
 * string and the recoveryWords string list, in that order in all three methods.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCreatedAccount: FfiConverterRustBuffer<CreatedAccount> {
    override fun read(buf: ByteBuffer): CreatedAccount {
        return CreatedAccount(
            FfiConverterByteArray.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: CreatedAccount) = (
            FfiConverterByteArray.allocationSize(value.accountId) +
            FfiConverterUShort.allocationSize(value.deviceNo) +
            FfiConverterString.allocationSize(value.licenseTier) +
            FfiConverterSequenceString.allocationSize(value.recoveryWords)
    )

    override fun write(value: CreatedAccount, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.accountId, buf)
        FfiConverterUShort.write(value.deviceNo, buf)
        FfiConverterString.write(value.licenseTier, buf)
        // recoveryWords is written last through the sequence converter, so the whole list, empty
        // or not, ends the record.
        FfiConverterSequenceString.write(value.recoveryWords, buf)
    }
}
