/*
 * Converts a GroupLinkPreview to and from a byte buffer as title, member count, optional photo
 * path, whether approval is required, join request status and optional group id, in that fixed
 * order. Fields carry no tags, so read, allocationSize and write must change together.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeGroupLinkPreview: FfiConverterRustBuffer<GroupLinkPreview> {
    /**
     * The constructor takes these by position, so this sequence must match write exactly.
     */
    override fun read(buf: ByteBuffer): GroupLinkPreview {
        return GroupLinkPreview(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeJoinRequestStatus.read(buf),
            FfiConverterOptionalByteArray.read(buf),
        )
    }

    override fun allocationSize(value: GroupLinkPreview) = (
            FfiConverterString.allocationSize(value.title) +
            FfiConverterUInt.allocationSize(value.memberCount) +
            FfiConverterOptionalString.allocationSize(value.photoPath) +
            FfiConverterBoolean.allocationSize(value.requiresApproval) +
            FfiConverterTypeJoinRequestStatus.allocationSize(value.status) +
            FfiConverterOptionalByteArray.allocationSize(value.groupId)
    )

    override fun write(value: GroupLinkPreview, buf: ByteBuffer) {
        FfiConverterString.write(value.title, buf)
        FfiConverterUInt.write(value.memberCount, buf)
        FfiConverterOptionalString.write(value.photoPath, buf)
        FfiConverterBoolean.write(value.requiresApproval, buf)
        FfiConverterTypeJoinRequestStatus.write(value.status, buf)
        // groupId is optional, so a preview can be encoded with no group id at all.
        FfiConverterOptionalByteArray.write(value.groupId, buf)
    }
}
