/*
 * Converts a JoinRequest to and from a byte buffer as its account id bytes followed by its
 * receivedAt unsigned long, with read, write and allocationSize keeping that same field order.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

object FfiConverterTypeJoinRequest: FfiConverterRustBuffer<JoinRequest> {
    override fun read(buf: ByteBuffer): JoinRequest {
        return JoinRequest(
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: JoinRequest) = (
            FfiConverterByteArray.allocationSize(value.accountId) +
            FfiConverterULong.allocationSize(value.receivedAt)
    )

    override fun write(value: JoinRequest, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.accountId, buf)
            FfiConverterULong.write(value.receivedAt, buf)
    }
}
