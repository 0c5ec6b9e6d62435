/*
 * Converts a GroupMember to and from a ByteBuffer as ten fields in a fixed order: accountId, isMe,
 * role, devices, addedBy, joinedAt, and then four optional strings (name, displayName, avatarPath,
 * badge). Each field is handled by its own converter. read, allocationSize and write must all
 * follow that same order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupMember : FfiConverterRustBuffer<GroupMember> {
    override fun read(buf: ByteBuffer): GroupMember {
        // The arguments are positional, so each read must line up with the matching constructor
        // parameter. If two optional strings were swapped, decoding would still succeed but would
        // put, for example, the badge text into displayName.
        return GroupMember(
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeGroupRole.read(buf),
            FfiConverterSequenceUShort.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums each field converter's size so a buffer can be sized before write. The role always adds
     * a fixed 4 bytes.
     */
    override fun allocationSize(value: GroupMember) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterBoolean.allocationSize(value.`isMe`) +
            FfiConverterTypeGroupRole.allocationSize(value.`role`) +
            FfiConverterSequenceUShort.allocationSize(value.`devices`) +
            FfiConverterByteArray.allocationSize(value.`addedBy`) +
            FfiConverterULong.allocationSize(value.`joinedAt`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`displayName`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`) +
            FfiConverterOptionalString.allocationSize(value.`badge`)
    )

    /**
     * Writes fields in the exact sequence read consumes them, so adding a field means changing all
     * three methods together.
     */
    override fun write(value: GroupMember, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`accountId`, buf)
            FfiConverterBoolean.write(value.`isMe`, buf)
            FfiConverterTypeGroupRole.write(value.`role`, buf)
            FfiConverterSequenceUShort.write(value.`devices`, buf)
            FfiConverterByteArray.write(value.`addedBy`, buf)
            FfiConverterULong.write(value.`joinedAt`, buf)
            FfiConverterOptionalString.write(value.`name`, buf)
            FfiConverterOptionalString.write(value.`displayName`, buf)
            FfiConverterOptionalString.write(value.`avatarPath`, buf)
            FfiConverterOptionalString.write(value.`badge`, buf)
    }
}
