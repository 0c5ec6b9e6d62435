package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

open class IceClient: Disposable, AutoCloseable, IceClientInterface
{

    private val cleanable: UniffiCleaner.Cleanable?

    private val callCounter: AtomicLong = AtomicLong(1L)

    internal inline fun <R> callWithPointer(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read the count on every retry, because compareAndSet fails if another thread changed
            // it in between.
            val c = this.callCounter.get()
            // A count of zero means the object is already destroyed. The counter starts at 1 for
            // the object's own reference, so zero is only reached once that reference has been
            // released.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Reject at Long.MAX_VALUE, because c + 1 would wrap to a negative count and break the
            // zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The counter covers only this native call. For async methods it is released as soon
            // as the future handle comes back, before uniffiRustCallAsync starts polling.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Whichever caller brings the count to zero runs the cleanup. A call still in
                // flight therefore delays freeing until it returns, and a null cleanable skips
                // this step.
                cleanable?.clean()
            }
        }
    }

    /** Closes a view-once message by its id. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun closeViewOnce(messageId: kotlin.Long)
        = uniffiRustCallAsync(
        callWithPointer {
        // The poll, complete and free functions must all be the void variants to match this call's
        // return type. Pairing it with the rust_buffer ones would misread the future.
        UniffiLib.uniffi_ice_ffi_fn_method_iceclient_close_view_once(
            it, FfiConverterLong.lower(messageId),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        IceException.ErrorHandler,
    )
            

    /** Confirms a username and returns the confirmed name. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun confirmUsername(username: kotlin.String): kotlin.String
        = uniffiRustCallAsync(
        callWithPointer {
        // The string result comes back in a rust buffer. The rust_buffer poll, complete and free
        // variants and FfiConverterString.lift must stay paired.
        UniffiLib.uniffi_ice_ffi_fn_method_iceclient_confirm_username(
            it, FfiConverterString.lower(username),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        
        // Error FFI converter
        IceException.ErrorHandler,
    )
            

    /** Current connection state. */
    override fun connectionState(): ConnectionState
        = callWithPointer {
    // This call is synchronous. Native errors are reported through the status argument rather than
    // a future.
    uniffiRustCall { status ->
    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_connection_state(
        it, status,
    )
}
    }
    
        .let {
            // Lifting runs after callWithPointer has returned, so the counter is already
            // decremented here.
            FfiConverterTypeConnectionState.lift(it)
        }
    

    /** The conversation with a peer, or null if there is none. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun contact(peer: kotlin.ByteArray): Conversation?
        = uniffiRustCallAsync(
        callWithPointer {
        // An absent conversation comes back as an empty optional, which
        // FfiConverterOptionalTypeConversation lifts to null.
        UniffiLib.uniffi_ice_ffi_fn_method_iceclient_contact(
            it, FfiConverterByteArray.lower(peer),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeConversation.lift(it) },
        
        // Error FFI converter
        IceException.ErrorHandler,
    )
            

    /** All conversations. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun conversations(): List<Conversation>
        = uniffiRustCallAsync(
        callWithPointer {
        // The only argument is the handle. The result is a sequence lifted into a List, which can
        // be empty.
        UniffiLib.uniffi_ice_ffi_fn_method_iceclient_conversations(
            it, 
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeConversation.lift(it) },
        
        // Error FFI converter
        IceException.ErrorHandler,
    )
            

    /** Creates an account from a username, an optional license key and the platform name. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun createAccount(username: kotlin.String, licenseKey: kotlin.String?, platform: kotlin.String): CreatedAccount
        = uniffiRustCallAsync(
        callWithPointer {
        // A null licenseKey is lowered by the optional converter. The plain string converter would
        // not accept null.
        UniffiLib.uniffi_ice_ffi_fn_method_iceclient_create_account(
            it, FfiConverterString.lower(username),FfiConverterOptionalString.lower(licenseKey),FfiConverterString.lower(platform),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeCreatedAccount.lift(it) },
        
        // Error FFI converter
        IceException.ErrorHandler,
    )
            

    /** Deletes the account. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun deleteAccount()
        = uniffiRustCallAsync(
        callWithPointer {
        UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_account(
            it, 
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        IceException.ErrorHandler,
    )
            

    /** Deletes the chat with a peer. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun deleteChat(peer: kotlin.ByteArray)
        = uniffiRustCallAsync(
        callWithPointer {
        UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_chat(
            it, FfiConverterByteArray.lower(peer),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        IceException.ErrorHandler,
    )

}
