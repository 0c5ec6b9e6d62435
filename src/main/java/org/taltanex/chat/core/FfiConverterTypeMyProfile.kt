/*
 * Serializes MyProfile as two optional strings, name then avatarPath; read, write and
 * allocationSize must visit the fields in that same order, or read would pair each value with the
 * wrong field.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeMyProfile: FfiConverterRustBuffer<MyProfile> {
    override fun read(buf: ByteBuffer): MyProfile {
        return MyProfile(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: MyProfile) = (
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`)
    )

    override fun write(value: MyProfile, buf: ByteBuffer) {
            FfiConverterOptionalString.write(value.`name`, buf)
            FfiConverterOptionalString.write(value.`avatarPath`, buf)
    }
}
