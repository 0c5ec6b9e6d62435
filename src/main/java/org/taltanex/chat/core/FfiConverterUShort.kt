package org.taltanex.chat.core

import java.nio.ByteBuffer

// FfiConverter for UShort (UShort 16 bits unsigned big-endian)
public object FfiConverterUShort : FfiConverter<UShort, Short> {
    /**
     * Bits are kept as is: a Short of -1 lifts to 65535.
     */
    override fun lift(value: Short): UShort = value.toUShort()

    // Lifts from an Int, keeping only its low 16 bits.
    fun lift(value: Int): UShort = value.toShort().toUShort()

    override fun read(buf: ByteBuffer) = lift(buf.short)

    override fun lower(value: UShort) = value.toShort()

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        // The raw bits are written, so 65535u goes out as the Short -1.
        buf.putShort(value.toShort())
    }
}
