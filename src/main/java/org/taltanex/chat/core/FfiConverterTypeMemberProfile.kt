/*
 * Serializes a MemberProfile as its account id bytes followed by four nullable strings: name,
 * displayName, avatarPath and badge. read, write and allocationSize walk the fields in the same
 * order. The four strings share one type, so swapping two of them would raise no error but would
 * silently give each field the other's value.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeMemberProfile: FfiConverterRustBuffer<MemberProfile> {
    override fun read(buf: ByteBuffer): MemberProfile {
        return MemberProfile(
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Must match the bytes write produces, including the share taken by each absent string in the
     * optional converter.
     */
    override fun allocationSize(value: MemberProfile) = (
            FfiConverterByteArray.allocationSize(value.accountId) +
            FfiConverterOptionalString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.displayName) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterOptionalString.allocationSize(value.badge)
    )

    override fun write(value: MemberProfile, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.accountId, buf)
            FfiConverterOptionalString.write(value.name, buf)
            FfiConverterOptionalString.write(value.displayName, buf)
            FfiConverterOptionalString.write(value.avatarPath, buf)
            FfiConverterOptionalString.write(value.badge, buf)
    }
}
