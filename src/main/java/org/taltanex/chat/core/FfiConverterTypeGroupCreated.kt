/*
 * Converts a GroupCreated result to and from a byte buffer as its GroupInfo followed by the list
 * of members not added, handing each part to its own converter.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeGroupCreated: FfiConverterRustBuffer<GroupCreated> {
    override fun read(buf: ByteBuffer): GroupCreated {
        return GroupCreated(
            FfiConverterTypeGroupInfo.read(buf),
            FfiConverterSequenceTypeNotAddedMember.read(buf),
        )
    }

    override fun allocationSize(value: GroupCreated) = (
            FfiConverterTypeGroupInfo.allocationSize(value.group) +
            FfiConverterSequenceTypeNotAddedMember.allocationSize(value.notAdded)
    )

    /**
     * Must emit the same order read consumes, since nothing in the bytes marks where the group
     * ends.
     */
    override fun write(value: GroupCreated, buf: ByteBuffer) {
        FfiConverterTypeGroupInfo.write(value.group, buf)
        FfiConverterSequenceTypeNotAddedMember.write(value.notAdded, buf)
    }
}
