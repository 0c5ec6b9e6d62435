/*
 * Serializes a List<JoinRequest> for the Rust buffer: allocationSize gives its size, write puts
 * the count and then each request, and read rebuilds the list from that same layout.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeJoinRequest : FfiConverterRustBuffer<List<JoinRequest>> {
    override fun read(buf: ByteBuffer): List<JoinRequest> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeJoinRequest.read(buf)
        }
    }

    override fun allocationSize(value: List<JoinRequest>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeJoinRequest.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<JoinRequest>,
        buf: ByteBuffer,
    ) {
        // The count goes first so that read knows how many elements to decode.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeJoinRequest.write(it, buf)
        }
    }
}
