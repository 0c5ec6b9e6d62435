package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeEventListener: FfiConverter<EventListener, Long> {
    internal val handleMap = UniffiHandleMap<EventListener>()
    
    // For correctness, the nativeValue should come from calling `uniffiCloneHandle`,
    // which ensures that the handle isn't freed during the method call.
    override fun lower(value: EventListener): Long {
        if (value is EventListenerImpl) {
            return value.uniffiCloneHandle()
        } else {
            // A listener from outside the Rust side is stored in handleMap and stands in as a
            // handle. lift removes it again, so each inserted handle is meant to be lifted once.
            return handleMap.insert(value)
        }
    }
    
    override fun read(buf: ByteBuffer): EventListener = this.lift(buf.getLong())

    // Even handles refer to Rust-side objects; odd ones to listeners kept in handleMap.
    override fun lift(value: Long): EventListener {
        return if ((value and 1L) == 0L) {
            EventListenerImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }
    
    // The allocation size.  For handles, it's the size of a long.
    override fun allocationSize(value: EventListener): ULong {
        // This fixed 8 bytes matches the single putLong in write.
        return 8UL
    }
    
    override fun write(value: EventListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
