package org.taltanex.chat.core

/**
 * An EventListener that lives on the native side, reached through its handle.
 */
open class EventListenerImpl : EventListener {
    // Frees the native listener once this object is unreachable.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            uniffiRustCall() { status ->
                UniffiLib.uniffi_ice_ffi_fn_free_eventlistener(this.handle, status)
            }
        }
    }

    protected val handle: Long

    constructor(
        withHandle: UniffiWithHandle,
        handle: Long
    ) {
        this.handle = handle
        UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Returns a new native handle to the same listener.
    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_ice_ffi_fn_clone_eventlistener(handle, status)
        }
    }

    override fun `onEvent`(`event`: IceEvent) {
        uniffiRustCall() { status ->
            UniffiLib.uniffi_ice_ffi_fn_method_eventlistener_on_event(uniffiCloneHandle(),
                FfiConverterTypeIceEvent.lower(`event`), status)
        }
    }
}
