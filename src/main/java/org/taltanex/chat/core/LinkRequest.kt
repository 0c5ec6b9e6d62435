package org.taltanex.chat.core

/**
 * A request to link this new device to an existing account: show [qr] to the other device, then
 * [complete] the link.
 */
open class LinkRequest {
    // Frees the native request once this object is unreachable.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            uniffiRustCall() { status ->
                UniffiLib.uniffi_ice_ffi_fn_free_linkrequest(this.handle, status)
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

    // Returns a new native handle to the same request.
    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_ice_ffi_fn_clone_linkrequest(handle, status)
        }
    }

    /**
     * The QR payload for the existing device to scan.
     */
    @Throws(IceException::class)
    fun `qr`(): kotlin.String {
        return FfiConverterString.lift(
            uniffiRustCallWithError(IceException.ErrorHandler) { status ->
                UniffiLib.uniffi_ice_ffi_fn_method_linkrequest_qr(uniffiCloneHandle(), status)
            }
        )
    }

    /**
     * Wait for the existing device to approve, then take over the account on this device.
     */
    @Throws(IceException::class)
    suspend fun `complete`(`platform`: kotlin.String): AccountInfo {
        return uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_linkrequest_complete(uniffiCloneHandle(), FfiConverterString.lower(`platform`)),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeAccountInfo.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,
        )
    }
}
