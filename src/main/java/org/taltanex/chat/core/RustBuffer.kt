package org.taltanex.chat.core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder

/**
 * A buffer owned by the native side: capacity and len are unsigned on that side, and data points
 * at capacity bytes of which the first len are in use.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue: RustBuffer(), Structure.ByValue

    companion object {
        // The native side returns a buffer whose len is already size.
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            UniffiLib.ffi_ice_ffi_rustbuffer_alloc(size.toLong(), status)
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.ffi_ice_ffi_rustbuffer_free(buf, status)
        }
    }

    // The first len bytes, read big-endian; null when there is no data pointer.
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
