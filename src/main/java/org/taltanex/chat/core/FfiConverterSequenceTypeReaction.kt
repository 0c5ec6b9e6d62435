/*
 * Converts lists of Reaction to and from a byte buffer: a 4-byte element count, then each reaction
 * encoded by FfiConverterTypeReaction.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeReaction: FfiConverterRustBuffer<List<Reaction>> {
    override fun read(buf: ByteBuffer): List<Reaction> {
        val len = buf.getInt()
        // The initializer runs for indices 0 to len-1 in order, and each call advances buf past
        // one reaction.
        return List<Reaction>(len) {
            FfiConverterTypeReaction.read(buf)
        }
    }

    override fun allocationSize(value: List<Reaction>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeReaction.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Reaction>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeReaction.write(it, buf)
        }
    }
}
