package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// One device's client handle.
open class IceClient : Disposable, AutoCloseable, IceClientInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any attempt to actually use
     * an object constructed this way will fail as there is no connected Rust object.
     */
    constructor(noHandle: NoHandle) {
        // A zero handle makes uniffiCloneHandle throw, so any native call on this object fails.
        this.handle = 0
        this.cleanable = null
    }

    // Clean up resources assigned to this object
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * This class is nested, not inner, so it keeps no reference to the client, which would
         * otherwise never become unreachable for the cleaner.
         */
        override fun run() {
            // Objects built without a handle have nothing to free.
            if (this.handle == 0.toLong()) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_ice_ffi_fn_free_iceclient(this.handle, status)
            }
        }
    }

    // Guards destroy() so the object's own count is released at most once.
    private val wasDestroyed = AtomicBoolean(false)

    // Number of calls in flight plus one for the object itself. It starts at 1, is raised
    // for the duration of each native call and lowered by `destroy()`. When it reaches 0,
    // the native object is freed.
    private val callCounter = AtomicLong(1)

    // handle for the `Arc` stored in the FFI side
    protected val handle: Long

    // Frees the native object; null for objects built without a handle.
    protected val cleanable: UniffiCleaner.Cleanable?

    constructor(
        withHandle: UniffiWithHandle,
        handle: Long
    ) {
        this.handle = handle
        // The cleaner frees the native object if this one becomes unreachable without destroy()
        // being called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Stand up a device from a config.
     */
    constructor(config: ClientConfig) : this(UniffiWithHandle, uniffiRustCallWithError(IceException.ErrorHandler) { status -> 
    UniffiLib.uniffi_ice_ffi_fn_constructor_iceclient_new(FfiConverterTypeClientConfig.lower(config), status)
}) {
    }
/**
     * @suppress
     */
    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    // Releases this object's own reference to the native object. The native object is freed
    // once no calls are in flight. Only the first call has an effect.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // With no calls in flight this drops 1 to 0 and frees now; otherwise the last
            // finishing call frees it.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // destroy() is idempotent, so repeated close() calls are harmless.
        this.destroy()
    }

    // Runs `block` with a cloned handle while holding a call count, so the native object
    // is not freed during the call.
    //
    // Throws if the object has already been destroyed or the call counter would overflow.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Increment only through compareAndSet on a nonzero value, so a call can never raise a
        // counter that already reached 0 and reuse a freed native object.
        while (true) {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuse rather than wrap to a negative count, which would break the zero test that
            // triggers freeing.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
            // A lost race means another thread changed the count; re-read and re-check it.
            if (this.callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        }
        try {
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable?.clean()
            }
        }
    }

    // Returns a new native handle to the same object.
    // Throws on objects built without a handle.
    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // A handle of 0 marks an object built without a native object. callWithHandle still raises
        // the count here and its finally lowers it back.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_ice_ffi_fn_clone_iceclient(handle, status)
        }
    }

    /**
     * Accept the given peer.
     */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `accept`(`peer`: kotlin.ByteArray)
        = 
        uniffiRustCallAsync(
            callWithHandle {
            // callWithHandle covers only the call that starts the future, so the count is released
            // before the future completes.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_accept(it,
                FfiConverterByteArray.lower(`peer`))
    },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )

    /**
     * Trust the peer's new identity.
     */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `acceptIdentityChange`(`peer`: kotlin.ByteArray)
        = 
        uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_accept_identity_change(it,
                FfiConverterByteArray.lower(`peer`))
    },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )

    /**
     * Info on the account this device belongs to, or null if there is none.
     */
    override fun `account`(): AccountInfo? {
            return FfiConverterOptionalTypeAccountInfo.lift(
    callWithHandle {
    // The lift runs after callWithHandle returns, so the call count is already released by then.
    uniffiRustCall() { status ->
    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_account(it, status)
}
    }
)
    }

    /**
     * Start linking this device; returns the link request.
     */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `beginLink`(): LinkRequest
        = 
        uniffiRustCallAsync(
            callWithHandle {
            // The future yields a u64, which the lift turns into a LinkRequest.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_begin_link(it)
    },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeLinkRequest.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )

    /**
     * Conversations with blocked contacts.
     */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `blockedContacts`(): List<Conversation>
        = 
        uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_blocked_contacts(it)
    },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeConversation.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )

    /**
     * Interpret a scanned QR against a peer's known identity key.
     */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `checkVerificationQr`(`peer`: kotlin.ByteArray, `scanned`: kotlin.ByteArray): QrCheck
        = 
        uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_check_verification_qr(it,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterByteArray.lower(`scanned`))
    },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeQrCheck.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )

    companion object

}
