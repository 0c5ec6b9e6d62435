package org.taltanex.chat.core

import com.sun.jna.Pointer
import com.sun.jna.Structure

// Helpers for structural conversion between Kotlin's `ByteBuffer`s, Rust's `Vec<u8>`s, etc.

@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    /**
     * ByValue lets JNA pass this struct by value instead of by pointer.
     */
    class ByValue : ForeignBytes(), Structure.ByValue
}
