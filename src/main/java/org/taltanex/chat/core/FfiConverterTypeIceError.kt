/*
 * Serializes each of the twelve IceException variants into a byte buffer and rebuilds them from
 * one, giving every variant a fixed integer tag from 1 to 12. The three methods must agree. Write
 * emits the tag and then the variant's single field, if it has one, and allocationSize predicts
 * exactly that byte count. Read then consumes the same tag and field in the same order. Changing a
 * tag number or field order in one method but not the others makes buffers decode into the wrong
 * variant or misaligns the reads that follow.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

/**
 * Converts [IceException] values to and from their serialized form: a
 * 4-byte variant tag followed by the variant's fields.
 */
public object FfiConverterTypeIceError: FfiConverterRustBuffer<IceException> {
    /**
     * Reads the tag first, which advances the buffer past it, then reads that variant's field from
     * the bytes that follow; a tag outside 1 to 12 throws RuntimeException after the tag has
     * already been consumed.
     */
    override fun read(buf: ByteBuffer): IceException {
        
            return when(buf.getInt()) {
            1 -> IceException.Network(
                FfiConverterString.read(buf),
                )
            // Fieldless variants read nothing beyond the tag, so the next value in the buffer
            // starts right after it.
            2 -> IceException.Unauthorized()
            3 -> IceException.RateLimited()
            4 -> IceException.NotFound()
            5 -> IceException.Refused(
                FfiConverterString.read(buf),
                )
            6 -> IceException.IdentityChanged()
            7 -> IceException.Invalid(
                FfiConverterString.read(buf),
                )
            8 -> IceException.WrongKey()
            9 -> IceException.NoAccount()
            10 -> IceException.Internal(
                FfiConverterString.read(buf),
                )
            11 -> IceException.NotAllowed()
            // GroupFull is the only variant whose field is an unsigned integer rather than a
            // string.
            12 -> IceException.GroupFull(
                FfiConverterUInt.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Returns the byte count write will emit for value, so a buffer can be sized before writing;
     * for example, Unauthorized needs 4 bytes, while Network needs 4 plus whatever
     * FfiConverterString reports for its detail.
     */
    override fun allocationSize(value: IceException): ULong  = when(value) {
        is IceException.Network -> (
            4UL
            + FfiConverterString.allocationSize(value.detail)
        )
        is IceException.Unauthorized -> (
            4UL
            
        )
        is IceException.RateLimited -> (
            4UL
            
        )
        is IceException.NotFound -> (
            4UL
            
        )
        is IceException.Refused -> (
            4UL
            + FfiConverterString.allocationSize(value.code)
        )
        is IceException.IdentityChanged -> (
            4UL
            
        )
        is IceException.Invalid -> (
            4UL
            + FfiConverterString.allocationSize(value.reason)
        )
        is IceException.WrongKey -> (
            4UL
            
        )
        is IceException.NoAccount -> (
            4UL
            
        )
        is IceException.Internal -> (
            4UL
            + FfiConverterString.allocationSize(value.detail)
        )
        is IceException.NotAllowed -> (
            4UL
            
        )
        is IceException.GroupFull -> (
            4UL
            + FfiConverterUInt.allocationSize(value.cap)
        )
    }

    /**
     * Writes at the buffer's current position and advances it; if fewer than allocationSize(value)
     * bytes remain, ByteBuffer's put methods throw BufferOverflowException.
     */
    override fun write(value: IceException, buf: ByteBuffer) {
        when(value) {
            is IceException.Network -> {
                // Tag 1 must stay equal to case 1 in read, or a written Network error decodes as
                // another variant.
                buf.putInt(1)
                FfiConverterString.write(value.detail, buf)
                Unit
            }
            is IceException.Unauthorized -> {
                buf.putInt(2)
                Unit
            }
            is IceException.RateLimited -> {
                buf.putInt(3)
                Unit
            }
            is IceException.NotFound -> {
                buf.putInt(4)
                Unit
            }
            is IceException.Refused -> {
                buf.putInt(5)
                FfiConverterString.write(value.code, buf)
                Unit
            }
            is IceException.IdentityChanged -> {
                buf.putInt(6)
                Unit
            }
            is IceException.Invalid -> {
                buf.putInt(7)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is IceException.WrongKey -> {
                buf.putInt(8)
                Unit
            }
            is IceException.NoAccount -> {
                buf.putInt(9)
                Unit
            }
            is IceException.Internal -> {
                buf.putInt(10)
                FfiConverterString.write(value.detail, buf)
                Unit
            }
            is IceException.NotAllowed -> {
                buf.putInt(11)
                Unit
            }
            is IceException.GroupFull -> {
                // Trace: GroupFull with cap 8 writes tag 12 and then 8, and read maps 12 back to
                // GroupFull and reads 8 as its cap.
                buf.putInt(12)
                FfiConverterUInt.write(value.cap, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
