/*
 * Wraps one native client object behind a Kotlin handle and exposes each of its operations as a
 * blocking or suspending method. Each call first reserves a slot in callCounter, either through
 * callWithHandle or through an equivalent loop written out by hand. It then passes a fresh clone
 * of the handle and the lowered arguments to a UniffiLib function, and lifts the result with an
 * FfiConverter. Async methods get back a native future and drive it through uniffiRustCallAsync
 * with a poll, complete and free triple that matches the future's return type. destroy() or
 * close() drops the object's own count, and whichever release brings callCounter to zero runs the
 * cleaner that frees the native object.
 */
package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// One device's client handle.
open class IceClient : Disposable, AutoCloseable, IceClientInterface
{

    // This overload is picked only by the NoHandle marker type. The parameter itself is never
    // read, which is why the warning is suppressed.
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any attempt to actually use
     * an object constructed this way will fail as there is no connected Rust object.
     */
    constructor(noHandle: NoHandle) {
        // Zero marks the handle-less state. UniffiCleanAction returns early on it and
        // uniffiCloneHandle throws InternalException, so a method call on such an object fails
        // inside callWithHandle after the counter has been given back.
        this.handle = 0
        // With no cleanable, destroy() and the zero-count branches in callWithHandle reach
        // `?.clean()` and do nothing.
        this.cleanable = null
    }

    // Clean up resources assigned to this object
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs when the registered cleanable is cleaned. It is a nested class, not an inner one,
         * so it keeps only the handle value and no reference to the IceClient; registering it
         * therefore does not keep the client reachable.
         */
        override fun run() {
            // A zero handle never refers to a native object, so there is nothing to free.
            if (this.handle == 0.toLong()) {
                return
            }
            // Frees the original handle stored at construction, not one of the clones made for
            // each call. It goes through uniffiRustCall so the native status is checked like any
            // other call.
            uniffiRustCall() { status ->
                UniffiLib.uniffi_ice_ffi_fn_free_iceclient(this.handle, status)
            }
        }
    }

    // Set only by destroy(). It guards the single decrement for the object's own reference and is
    // read by uniffiIsDestroyed. A true value does not mean the native object is already freed,
    // because calls in flight can still hold counts.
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
        // The handle must already be a live native handle. From here on this object owns it, and
        // the cleaner registered below frees it.
        this.handle = handle
        // Ties UniffiCleanAction(handle) to this object. clean() is called on the returned
        // cleanable whenever callCounter reaches zero, in destroy() or in a call's release step.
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
            // Drops the count held since construction. Example: an idle object goes from 1 to 0
            // and is freed here. With two calls in flight the counter goes from 3 to 2, and the
            // later of those calls' finally blocks takes it to 0 and frees the object.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Null-safe because handle-less objects have no cleanable.
                this.cleanable?.clean()
            }
        }
    }

    // Concurrent close() calls are serialized on this object's monitor. destroy() already ignores
    // every call after the first through its compareAndSet, so a second close() has no effect.
    @Synchronized
    override fun close() {
        // Lets the client be used with Kotlin `use` or try-with-resources. Either way it ends in
        // the same single release as destroy().
        this.destroy()
    }

    // Runs `block` with a cloned handle while holding a call count, so the native object
    // is not freed during the call.
    //
    // Throws if the object has already been destroyed or the call counter would overflow.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Compare-and-set retry loop. The increment must be based on exactly the value that was
        // checked, so any concurrent change forces a fresh read.
        while (true) {
            // One snapshot feeds both guards and the compareAndSet, so all three see the same
            // value.
            val c = this.callCounter.get()
            // Zero is terminal: destroy() has run and no call holds a count. Checking before
            // incrementing means a freed object is never counted back up to 1 and used again.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Incrementing Long.MAX_VALUE would wrap to Long.MIN_VALUE and defeat the zero test,
            // so the call is refused instead.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
            // Fails if another thread changed the counter in between, for example by reading 2
            // while a finishing call moves it to 1. The loop then retries with the new value.
            if (this.callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        }
        // From here on a count is held, so the finally below must run exactly once to give it
        // back. That holds whether block returns, throws, or is cancelled while a suspending
        // caller waits inside it.
        try {
            // The clone is taken inside the try, so the count is still released if
            // uniffiCloneHandle throws, as it does for a handle-less object.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached when destroy() ran while this call was in flight. The last call to
                // finish frees the native object.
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
        // Objects built through the NoHandle constructor have nothing to clone.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // Each method passes this fresh clone to its UniffiLib function instead of `handle`
        // itself. Callers reach this point while holding a count, so the original handle cannot be
        // freed while it is being cloned.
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
            // The count is held only while this lambda lowers `peer` and obtains the native
            // future. uniffiRustCallAsync then polls that future with the void poll, complete and
            // free functions, which must match the future's return type. IceException.ErrorHandler
            // turns a failed future into an IceException.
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
            // Same shape as accept: the lowered peer bytes and a cloned handle start the future,
            // and the void family finishes it. Success yields Unit, so only a failure carries any
            // data back.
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
            // The native result is lifted only after callWithHandle has returned, so the count is
            // already released when FfiConverterOptionalTypeAccountInfo decodes it. An absent
            // account decodes to null rather than throwing.
            return FfiConverterOptionalTypeAccountInfo.lift(
    callWithHandle {
    // Plain uniffiRustCall is used with no IceException.ErrorHandler, in line with this method
    // declaring no @Throws.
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
            // This future completes with a 64-bit value, so the u64 poll, complete and free
            // functions are used. FfiConverterTypeLinkRequest lifts that number into a
            // LinkRequest.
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
            // Takes no input beyond the cloned handle. The list comes back as a rust buffer, and
            // FfiConverterSequenceTypeConversation decodes it, including the case of an empty
            // list.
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
            // Both byte arrays are lowered in parameter order, peer first and then scanned. They
            // share a type, so swapping them would still compile; the order must match the native
            // signature.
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

    /** Closes a view-once message by its id. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun closeViewOnce(messageId: kotlin.Long)
        = uniffiRustCallAsync(
        callWithHandle {
        // messageId is lowered with FfiConverterLong. There is no status argument, because async
        // native functions report errors through the completed future instead.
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
        callWithHandle {
        // The returned string is decoded from the future's rust buffer by FfiConverterString; it
        // is not the argument echoed back.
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
        = callWithHandle {
    // A synchronous call: the native function returns a raw value at once, its status is checked
    // by uniffiRustCall, and the count is held only for that call.
    uniffiRustCall { status ->
    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_connection_state(
        it, status,
    )
}
    }
    
        .let {
            // Lifting runs after callWithHandle has returned, so the counter is already
            // decremented here.
            FfiConverterTypeConnectionState.lift(it)
        }
    

    /** The conversation with a peer, or null if there is none. */
    @Throws(IceException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun contact(peer: kotlin.ByteArray): Conversation?
        = uniffiRustCallAsync(
        callWithHandle {
        // A missing conversation is encoded in the buffer and lifted to null by
        // FfiConverterOptionalTypeConversation. Native failures arrive as IceException instead.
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
        callWithHandle {
        // The trailing comma only closes an argument list that holds nothing but the cloned
        // handle.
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
        callWithHandle {
        // licenseKey is the only nullable argument and goes through FfiConverterOptionalString;
        // username and platform must be non-null. All three values are lowered in order, while the
        // count is held, before the future is created.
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
        callWithHandle {
        // Void future: a successful deletion returns Unit, and the count is not held while the
        // deletion is awaited.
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
        callWithHandle {
        // peer is lowered from its bytes. Apart from that, the call has the same void shape as
        // deleteAccount.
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

    // Written with a block body, but it follows the same flow as closeViewOnce: the count covers
    // only the creation of the future, and the await happens outside it. @Throws declares
    // IceException for Java callers.
    @Throws(IceException::class) override suspend fun `deleteForEveryone`(`messageId`: kotlin.Long) {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_for_everyone(
                    handle,
                    FfiConverterLong.lower(`messageId`),
                    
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
    
    // Counterpart of deleteForEveryone with its own native entry point. Both take only the message
    // id, as a signed 64-bit value.
    @Throws(IceException::class) override suspend fun `deleteForMe`(`messageId`: kotlin.Long) {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_for_me(
                    handle,
                    FfiConverterLong.lower(`messageId`),
                    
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
    
    // Takes no input besides the handle and completes through the void family, so callers learn
    // only success or an IceException.
    @Throws(IceException::class) override suspend fun `deletePushToken`() {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_push_token(
                    handle,
                    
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
    
    // The device records come back in one rust buffer, and FfiConverterSequenceTypeDevice decodes
    // them into a list.
    @Throws(IceException::class) override suspend fun `devices`(): List<Device> {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_devices(
                    handle,
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeDevice.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // Only completion is reported: the void family yields Unit, and attachmentId is lowered with
    // FfiConverterLong.
    @Throws(IceException::class) override suspend fun `downloadAttachment`(`attachmentId`: kotlin.Long) {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_download_attachment(
                    handle,
                    FfiConverterLong.lower(`attachmentId`),
                    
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
    
    // messageId and body are lowered left to right before the native call. A failed edit surfaces
    // as an IceException when the future completes, not at the time of the call.
    @Throws(IceException::class) override suspend fun `editMessage`(`messageId`: kotlin.Long, `body`: kotlin.String) {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_edit_message(
                    handle,
                    FfiConverterLong.lower(`messageId`),FfiConverterString.lower(`body`),
                    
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
    
    // The whole list of peer byte arrays is lowered as one sequence, and the returned messages are
    // decoded as one sequence, so this method does no looping per peer itself.
    @Throws(IceException::class) override suspend fun `forwardMessage`(`messageId`: kotlin.Long, `peers`: List<kotlin.ByteArray>): List<Message> {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_forward_message(
                    handle,
                    FfiConverterLong.lower(`messageId`),FfiConverterSequenceByteArray.lower(`peers`),
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeMessage.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }
    
    // Reads the license through a rust-buffer future whose result FfiConverterTypeLicense lifts.
    @Throws(IceException::class) override suspend fun `license`(): License {
    return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_license(
                    handle,
                    
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeLicense.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
        )
    }

    // Returns an unsigned 16-bit number, so the u16 future family is used. Results fall between 0
    // and 65535, and FfiConverterUShort lifts the raw value.
    @Throws(IceException::class)
    override suspend fun `linkDevice`(`qr`: kotlin.String): kotlin.UShort {
        return uniffiRustCallAsync(
        callWithHandle {
        // The backtick-quoted names here refer to the same UniffiLib members as the unquoted ones
        // elsewhere; the quotes change nothing.
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_link_device`(it,
            FfiConverterString.lower(`qr`),
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_u16`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_u16`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_u16`(future) },
        {
            FfiConverterUShort.lift(it)
        },
        IceException.ErrorHandler,
        )
    }

    // The result is raw bytes carried in a rust buffer, which FfiConverterByteArray turns back
    // into a ByteArray.
    @Throws(IceException::class)
    override suspend fun `lookupUsername`(`username`: kotlin.String): kotlin.ByteArray {
        return uniffiRustCallAsync(
        callWithHandle {
        // The username is lowered inside the counted region. The lookup itself is awaited after
        // the count has been released.
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_lookup_username`(it,
            FfiConverterString.lower(`username`),
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_rust_buffer`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_rust_buffer`(future) },
        {
            FfiConverterByteArray.lift(it)
        },
        IceException.ErrorHandler,
        )
    }

    // Void future with an empty lift lambda, which evaluates to Unit just like the `{ Unit }` used
    // elsewhere.
    @Throws(IceException::class)
    override suspend fun `markRead`(`peer`: kotlin.ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_mark_read`(it,
            FfiConverterByteArray.lower(`peer`),
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_void`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_void`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_void`(future) },
        {
            
        },
        IceException.ErrorHandler,
        )
    }

    /**
     * Marks the voice attachment as played.
     */
    @Throws(IceException::class)
    override suspend fun `markVoicePlayed`(`attachmentId`: kotlin.Long) {
        // Same void shape as markRead, but keyed by a 64-bit attachment id instead of peer bytes.
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_mark_voice_played`(it,
            FfiConverterLong.lower(`attachmentId`),
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_void`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_void`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_void`(future) },
        {
            
        },
        IceException.ErrorHandler,
        )
    }

    // limit is a UInt, so values above Int.MAX_VALUE, such as 3000000000u, are still valid input
    // to FfiConverterUInt. peer is lowered before limit.
    @Throws(IceException::class)
    override suspend fun `messages`(`peer`: kotlin.ByteArray, `limit`: kotlin.UInt): List<Message> {
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_messages`(it,
            FfiConverterByteArray.lower(`peer`),
            FfiConverterUInt.lower(`limit`),
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_rust_buffer`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_rust_buffer`(future) },
        {
            FfiConverterSequenceTypeMessage.lift(it)
        },
        IceException.ErrorHandler,
        )
    }

    // Synchronous and able to fail: uniffiRustCallWithError routes a non-success status through
    // IceException.ErrorHandler. FfiConverterTypeMyProfile lifts the value once the count has been
    // released.
    @Throws(IceException::class)override fun `myProfile`(): MyProfile {
            return FfiConverterTypeMyProfile.lift(
    callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status ->
    UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_my_profile`(it,
        _status)
    }
    })
    }

    // Yields a String decoded from the future's rust buffer by FfiConverterString. Errors arrive
    // as IceException through the error handler.
    @Throws(IceException::class)
    override suspend fun `openViewOnce`(`messageId`: kotlin.Long): kotlin.String {
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_open_view_once`(it,
            FfiConverterLong.lower(`messageId`),
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_rust_buffer`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_rust_buffer`(future) },
        {
            FfiConverterString.lift(it)
        },
        IceException.ErrorHandler,
        )
    }

    // Takes only the handle, and FfiConverterTypePrivacy lifts the buffer into a Privacy value.
    @Throws(IceException::class)
    override suspend fun `privacy`(): Privacy {
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_privacy`(it,
            
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_rust_buffer`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_rust_buffer`(future) },
        {
            FfiConverterTypePrivacy.lift(it)
        },
        IceException.ErrorHandler,
        )
    }

    /**
     * React to a message.
     */
    @Throws(IceException::class)
    override suspend fun `react`(`messageId`: kotlin.Long, `emoji`: kotlin.String?) {
        // emoji may be null and is lowered with FfiConverterOptionalString, so null and a present
        // string reach the native side as different values.
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_react`(it,
            FfiConverterLong.lower(`messageId`),
            FfiConverterOptionalString.lower(`emoji`),
        )
        },
        { future, callback, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_poll_void`(future, callback, continuation) },
        { future, continuation -> UniffiLib.`ffi_ice_ffi_rust_future_complete_void`(future, continuation) },
        { future -> UniffiLib.`ffi_ice_ffi_rust_future_free_void`(future) },
        {
            
        },
        IceException.ErrorHandler,
        )
    }


    // Synchronous, with no @Throws and no error handler. The expression body returns whatever the
    // native reconnect call returns.
    override fun reconnect()
        = 
    callWithHandle {
        uniffiRustCall { _status ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_reconnect(
                it,
                _status,)
        }
    }

    // Same shape as reconnect, but it calls the separate reconnect_if_dead entry point, so any
    // liveness test happens on the native side.
    override fun reconnectIfDead()
        = 
    callWithHandle {
        uniffiRustCall { _status ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_reconnect_if_dead(
                it,
                _status,)
        }
    }

    // Suspends until native recovery completes, then lifts an AccountInfo. pin is optional, while
    // username, recoveryWords and platform are required.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun recoverAccount(`username`: kotlin.String, `recoveryWords`: kotlin.String, `pin`: kotlin.String?, `platform`: kotlin.String): AccountInfo {
        return uniffiRustCallAsync(
                callWithHandle {
                    // Arguments are lowered in declaration order. recoveryWords travels as one
                    // string, so any splitting into words is not done in this method.
                    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_recover_account(
                        it,
                        FfiConverterString.lower(`username`),
                        FfiConverterString.lower(`recoveryWords`),
                        FfiConverterOptionalString.lower(`pin`),
                        FfiConverterString.lower(`platform`),
                    )
                },
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterTypeAccountInfo.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
    }

    // Here licenseKey is required, whereas createAccount takes it as optional. The result is
    // lifted as a License.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun redeemLicense(`licenseKey`: kotlin.String): License {
        return uniffiRustCallAsync(
                callWithHandle {
                    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_redeem_license(
                        it,
                        FfiConverterString.lower(`licenseKey`),
                    )
                },
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterTypeLicense.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
    }

    // deviceNo is a UShort, so numbers from 0 to 65535 can be passed; FfiConverterUShort lowers
    // it.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun removeDevice(`deviceNo`: kotlin.UShort) {
        return uniffiRustCallAsync(
                callWithHandle {
                    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_remove_device(
                        it,
                        FfiConverterUShort.lower(`deviceNo`),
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

    // Nothing is computed locally: the native call produces the safety number, and
    // FfiConverterTypeSafetyNumber lifts it.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun safetyNumber(`peer`: kotlin.ByteArray): SafetyNumber {
        return uniffiRustCallAsync(
                callWithHandle {
                    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_safety_number(
                        it,
                        FfiConverterByteArray.lower(`peer`),
                    )
                },
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterTypeSafetyNumber.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
    }

    // Five values are lowered in order: the peer bytes, the file list as one sequence, the
    // caption, an optional reply target (null for none), and the viewOnce flag.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun sendFiles(`peer`: kotlin.ByteArray, `files`: List<OutgoingFile>, `caption`: kotlin.String, `replyTo`: kotlin.Long?, `viewOnce`: kotlin.Boolean): Message {
        return uniffiRustCallAsync(
                callWithHandle {
                    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_files(
                        it,
                        FfiConverterByteArray.lower(`peer`),
                        FfiConverterSequenceTypeOutgoingFile.lower(`files`),
                        FfiConverterString.lower(`caption`),
                        FfiConverterOptionalLong.lower(`replyTo`),
                        FfiConverterBoolean.lower(`viewOnce`),
                    )
                },
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterTypeMessage.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
    }

    // replyTo may be null. packId, stickerId and emoji are all required strings, and every value
    // is lowered before the future starts.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun sendSticker(`peer`: kotlin.ByteArray, `packId`: kotlin.String, `stickerId`: kotlin.String, `emoji`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        return uniffiRustCallAsync(
                callWithHandle {
                    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_sticker(
                        it,
                        FfiConverterByteArray.lower(`peer`),
                        FfiConverterString.lower(`packId`),
                        FfiConverterString.lower(`stickerId`),
                        FfiConverterString.lower(`emoji`),
                        FfiConverterOptionalLong.lower(`replyTo`),
                    )
                },
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterTypeMessage.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
    }

    // Returns the sent Message lifted from the buffer. A null replyTo is lowered by
    // FfiConverterOptionalLong.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun sendText(`peer`: kotlin.ByteArray, `body`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        return uniffiRustCallAsync(
                callWithHandle {
                    UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_text(
                        it,
                        FfiConverterByteArray.lower(`peer`),
                        FfiConverterString.lower(`body`),
                        FfiConverterOptionalLong.lower(`replyTo`),
                    )
                },
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterTypeMessage.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
    }

    // The lift lambda names its parameter and then ignores it, returning Unit just as `{ Unit }`
    // does.
    @Throws(IceException::class)
    
    override suspend fun setVerified(`peer`: kotlin.ByteArray, `verified`: kotlin.Boolean)
    {
    return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_verified(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),FfiConverterBoolean.lower(`verified`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
        // lift function
        { it -> Unit },
        // Error FFI converter
        IceException.ErrorHandler,
    )
    }
    
    // Takes only the handle, and FfiConverterTypeSignupConfig lifts the result.
    @Throws(IceException::class)
    
    override suspend fun signupConfig()
        : SignupConfig {
            return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_signup_config(
                uniffiHandle,
                
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSignupConfig.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
    )
    }
    
    // Synchronous and able to fail. The listener is lowered and handed to the native start
    // function while the count is held, and errors surface as IceException at once rather than
    // through a future.
    @Throws(IceException::class)override fun `start`(`listener`: EventListener)
        {
    callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_start(it,
        FfiConverterTypeEventListener.lower(`listener`),_status)
}
    }
    }
    
    
    // No @Throws and no error handler: stop uses plain uniffiRustCall, and the block body discards
    // its result.
    override fun `stop`()
        {
    callWithHandle {
    uniffiRustCall() { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_stop(it,
        _status)
}
    }
    }
    
    // The native future completes with a signed byte, so the i8 family is used and
    // FfiConverterBoolean turns it into a Boolean. timeoutMs, for example 5000u, is lowered as an
    // unsigned 32-bit value.
    @Throws(IceException::class)
    
    override suspend fun syncNow(`timeoutMs`: kotlin.UInt)
        : kotlin.Boolean {
            return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_sync_now(
                uniffiHandle,
                FfiConverterUInt.lower(`timeoutMs`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
    )
    }
    
    // Takes only the handle. FfiConverterTypeTurnCredentials lifts the credentials from the rust
    // buffer.
    @Throws(IceException::class)
    
    override suspend fun turnCredentials()
        : TurnCredentials {
            return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_turn_credentials(
                uniffiHandle,
                
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeTurnCredentials.lift(it) },
        // Error FFI converter
        IceException.ErrorHandler,
    )
    }
    
    // Synchronous: the native call returns a buffer right away, the count is released, and
    // FfiConverterOptionalString then lifts it, giving null when no username is present.
    override fun `username`(): kotlin.String?  =
        callWithHandle {
    uniffiRustCall() { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_username(it,
        _status)
}
        }.let {
            FfiConverterOptionalString.lift(it)
        }
    
    // Synchronous even though it returns a list. limit is an unsigned 32-bit count, and the
    // entries are decoded in the `let` after callWithHandle has finished.
    @Throws(IceException::class)
    override fun callHistory(`limit`: kotlin.UInt): List<CallLogEntry>  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_call_history(it,
        FfiConverterUInt.lower(`limit`),_status)
}
        }.let {
            FfiConverterSequenceTypeCallLogEntry.lift(it)
        }
    
    // The filtering by peer happens on the native side. peer and limit are lowered in that order.
    @Throws(IceException::class)
    override fun callLog(`peer`: kotlin.ByteArray, `limit`: kotlin.UInt): List<CallLogEntry>  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_call_log(it,
        FfiConverterByteArray.lower(`peer`),FfiConverterUInt.lower(`limit`),_status)
}
        }.let {
            FfiConverterSequenceTypeCallLogEntry.lift(it)
        }
    
    // A null id is lowered by FfiConverterOptionalLong as an absent value, and the native call
    // decides what an absent id deletes.
    @Throws(IceException::class)
    override fun deleteCallHistory(`id`: kotlin.Long?): Unit  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_call_history(it,
        FfiConverterOptionalLong.lower(`id`),_status)
}
        }.let {
            // The native return value is thrown away; only success or an IceException matters to
            // the caller.
            Unit
        }
    
    // Returns a signed 64-bit id, which FfiConverterLong lifts from the synchronous call's result.
    @Throws(IceException::class)
    override fun recordCall(`entry`: CallLogEntry): kotlin.Long  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_record_call(it,
        FfiConverterTypeCallLogEntry.lower(`entry`),_status)
}
        }.let {
            FfiConverterLong.lift(it)
        }

    
    // Here callWithHandle wraps the whole of uniffiRustCallAsync. Because callWithHandle is
    // inline, the suspend call may run inside its lambda, so the count stays raised until the
    // future completes, fails or is cancelled. A destroy() during that wait frees the object only
    // afterwards.
    @Throws(IceException::class)
    override suspend fun `sendCall`(`peer`: kotlin.ByteArray, `message`: kotlin.ByteArray)
        
     = 
    callWithHandle {
        // The native future is created as the first argument, using the clone `it`, after both
        // byte arrays are lowered and before polling starts.
        uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_call(
                it,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterByteArray.lower(`message`),
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }

    
    // Counted for the whole await, like sendCall. With one such call suspended, destroy() moves
    // the counter from 2 to 1, and the release at completion takes it to 0 and frees the object.
    @Throws(IceException::class)
    override suspend fun `cancelHistory`()
        
     = 
    callWithHandle {
        uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_cancel_history(
                it,
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }

    
    // Also counted for the entire await. The lift lambda runs inside uniffiRustCallAsync, so
    // FfiConverterTypeDeviceAllowance decodes the result before callWithHandle releases the count.
    @Throws(IceException::class)
    override suspend fun `deviceAllowance`(): DeviceAllowance = 
        callWithHandle {
            uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_device_allowance(
                it,
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeDeviceAllowance.lift(it) },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }
        

    // options is lowered once as a HistoryTransfer record. The estimate is lifted from the rust
    // buffer while the count is still held.
    @Throws(IceException::class)
    override suspend fun `estimateHistory`(`options`: HistoryTransfer): HistoryEstimate = 
        callWithHandle {
            uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_estimate_history(
                it,
                FfiConverterTypeHistoryTransfer.lower(`options`),
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeHistoryEstimate.lift(it) },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }
        

    // history is optional, so null goes through FfiConverterOptionalTypeHistoryTransfer. The u16
    // family carries the result, lifted to a UShort. Unlike linkDevice, this method keeps the
    // count held until completion.
    @Throws(IceException::class)
    override suspend fun `linkDeviceWith`(`qr`: kotlin.String, `history`: HistoryTransfer?): kotlin.UShort = 
        callWithHandle {
            uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_link_device_with(
                it,
                FfiConverterString.lower(`qr`),
                FfiConverterOptionalTypeHistoryTransfer.lower(`history`),
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_u16(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_u16(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_u16(future) },
            // lift function
            { FfiConverterUShort.lift(it) },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }
        

    
    // Void future counted for the whole await; the name is a required string.
    @Throws(IceException::class)
    override suspend fun `renameThisDevice`(`name`: kotlin.String)
        
     = 
    callWithHandle {
        uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_rename_this_device(
                it,
                FfiConverterString.lower(`name`),
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }

    
    // No arguments beyond the handle. Like the other history calls, it holds the count until the
    // future finishes.
    @Throws(IceException::class)
    override suspend fun `requestHistory`()
        
     = 
    callWithHandle {
        uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_request_history(
                it,
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }

    
    // deviceNo (0 to 65535) and options are lowered in that order. The returned Unit only signals
    // completion.
    @Throws(IceException::class)
    override suspend fun `sendHistory`(`deviceNo`: kotlin.UShort, `options`: HistoryTransfer)
        
     = 
    callWithHandle {
        uniffiRustCallAsync(
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_history(
                it,
                FfiConverterUShort.lower(`deviceNo`),
                FfiConverterTypeHistoryTransfer.lower(`options`),
            ),
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
IceException.ErrorHandler,
        )
    }

    /** Sets the synced settings. */
    @Throws(IceException::class) override suspend fun `setSyncedSettings`(`settings`: SyncedSettings)  =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_synced_settings(
                    handle,
                    FfiConverterTypeSyncedSettings.lower(`settings`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation)
            },
            { future ->
                UniffiLib.ffi_ice_ffi_rust_future_free_void(future)
            },
            // lift function
            { Unit }
            ,

            // Error FFI converter
            IceException.ErrorHandler,

    )

    /** Returns the synced settings. */
    @Throws(IceException::class) override suspend fun `syncedSettings`(): SyncedSettings =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_synced_settings(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeSyncedSettings.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Unlinks this device. */
    @Throws(IceException::class) override suspend fun `unlinkThisDevice`()  =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_unlink_this_device(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation)
            },
            { future ->
                UniffiLib.ffi_ice_ffi_rust_future_free_void(future)
            },
            // lift function
            { Unit }
            ,

            // Error FFI converter
            IceException.ErrorHandler,

    )

    /** Adds members to a group, returning any that could not be added. */
    @Throws(IceException::class) override suspend fun `addGroupMembers`(`groupId`: ByteArray, `accounts`: List<ByteArray>): List<NotAddedMember> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_add_group_members(
                    handle,
                    FfiConverterByteArray.lower(`groupId`),
                    FfiConverterSequenceByteArray.lower(`accounts`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeNotAddedMember.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Approve or reject a pending join request from `account` for a group. */
    @Throws(IceException::class) override suspend fun `answerJoinRequest`(`groupId`: ByteArray, `account`: ByteArray, `approve`: Boolean): List<NotAddedMember> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_answer_join_request(
                    handle,
                    FfiConverterByteArray.lower(`groupId`),
                    FfiConverterByteArray.lower(`account`),
                    FfiConverterBoolean.lower(`approve`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeNotAddedMember.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Returns the list of chats. */
    @Throws(IceException::class) override suspend fun `chatList`(): List<ChatListItem> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_chat_list(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeChatListItem.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Returns up to `limit` messages of a conversation. */
    @Throws(IceException::class) override suspend fun `conversationMessages`(`conversation`: ConversationId, `limit`: UInt): List<Message> =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_conversation_messages(
                    handle,
                    FfiConverterTypeConversationId.lower(`conversation`),
                    FfiConverterUInt.lower(`limit`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeMessage.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /** Creates a group. */
    @Throws(IceException::class) override suspend fun `createGroup`(`group`: NewGroup): GroupCreated =
        uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_create_group(
                    handle,
                    FfiConverterTypeNewGroup.lower(`group`),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeGroupCreated.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,

        )

    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `editGroupInfo`(`groupId`: ByteArray, `title`: kotlin.String?, `description`: kotlin.String?)
        = 
        uniffiRustCallAsync(
            // The handle is only held while the future is created; awaiting runs outside the call counter.
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_edit_group_info(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`),FfiConverterOptionalString.lower(`title`),FfiConverterOptionalString.lower(`description`))
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `forwardMessageTo`(`messageId`: kotlin.Long, `to`: List<ConversationId>): List<Message> =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_forward_message_to(
                    uniffiHandle,
                    FfiConverterLong.lower(`messageId`),FfiConverterSequenceTypeConversationId.lower(`to`))
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeMessage.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `group`(`groupId`: ByteArray): GroupInfo? =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_group(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`))
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeGroupInfo.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groupInviteLink`(`groupId`: ByteArray): GroupInviteLink? =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_group_invite_link(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`))
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeGroupInviteLink.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groupJoinRequests`(`groupId`: ByteArray): List<JoinRequest> =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_group_join_requests(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`groupId`))
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeJoinRequest.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groupReceipts`(`messageId`: kotlin.Long): GroupReceipts =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_group_receipts(
                    uniffiHandle,
                    FfiConverterLong.lower(`messageId`))
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeGroupReceipts.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `groups`(): List<GroupInfo> =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_groups(
                    uniffiHandle,
                    )
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeGroupInfo.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )
        
    

    
    /**
     * {@inheritDoc}
     */
    @Throws(IceException::class) @Suppress("RedundantSuspendModifier") override suspend fun `joinRequestStatus`(`url`: kotlin.String): JoinRequestStatus =
        uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_join_request_status(
                    uniffiHandle,
                    FfiConverterString.lower(`url`))
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation ->  UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeJoinRequestStatus.lift(it) },
            
            // Error FFI converter
            IceException.ErrorHandler,
        )

    // Performs callWithHandle's acquire and release steps by hand and releases the count as soon
    // as the native future exists, so the await further down runs with no count held.
    @Throws(IceException::class)
    override suspend fun resetGroupInviteLink(`groupId`: kotlin.ByteArray): GroupInviteLink {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            // Same read, check and increment cycle as callWithHandle, written as a do/while so
            // that the compareAndSet result decides whether to loop again.
            val c = callCounter.get()
            // A zero counter means the object is destroyed and its native side freed, so starting
            // a call now would use a dead handle.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Keeps c + 1 from wrapping past Long.MAX_VALUE.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        // The try/finally makes the release unconditional, so a throw from uniffiCloneHandle or
        // from lowering still gives the count back.
        val rustFuture = try {
            // The handle clone is evaluated before groupId is lowered, because Kotlin evaluates
            // arguments from left to right.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_reset_group_invite_link(uniffiCloneHandle(), FfiConverterByteArray.lower(`groupId`))
        } finally {
            // If destroy() ran during this brief window, this release is the last one and frees
            // the object.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // rustFuture is already a plain value, so the counter plays no further part. Results
        // decode through FfiConverterTypeGroupInviteLink and failures through
        // IceException.ErrorHandler.
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeGroupInviteLink.lift(it) },
            IceException.ErrorHandler
        )
    }

    // Same hand-written acquire and release as resetGroupInviteLink, but the action is lowered as
    // a GroupRequestAction and the future is void.
    @Throws(IceException::class)
    override suspend fun respondGroupRequest(`groupId`: kotlin.ByteArray, `action`: GroupRequestAction) {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            // groupId and action are lowered after the clone and inside the counted region, so a
            // failed lowering still reaches the release in finally.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_respond_group_request(uniffiCloneHandle(), FfiConverterByteArray.lower(`groupId`), FfiConverterTypeGroupRequestAction.lower(`action`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // Void family: completion yields Unit, and a failure becomes an IceException.
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            { Unit },
            IceException.ErrorHandler
        )
    }

    // Uses resetGroupInviteLink's manual counting. The result is a list of NotAddedMember decoded
    // from a rust buffer.
    @Throws(IceException::class)
    override suspend fun retryPendingMembers(`groupId`: kotlin.ByteArray): kotlin.collections.List<NotAddedMember> {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_retry_pending_members(uniffiCloneHandle(), FfiConverterByteArray.lower(`groupId`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterSequenceTypeNotAddedMember.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Send one or more files in a single attachment message.
     * `view_once` applies to every attachment in the bundle.
     */
    @Throws(IceException::class)
    override suspend fun sendFilesTo(`conversation`: ConversationId, `files`: List<OutgoingFile>, `caption`: kotlin.String, `replyTo`: kotlin.Long?, `viewOnce`: kotlin.Boolean): Message {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            // Acquire loop as in resetGroupInviteLink. A destroyed object throws
            // IllegalStateException before any argument is lowered.
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            // Targets a ConversationId rather than peer bytes, unlike sendFiles. The five values
            // are lowered in order after the clone.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_files_to(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterSequenceTypeOutgoingFile.lower(`files`), FfiConverterString.lower(`caption`), FfiConverterOptionalLong.lower(`replyTo`), FfiConverterBoolean.lower(`viewOnce`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // The sent Message is lifted from the rust buffer with no count held.
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeMessage.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Send a sticker from a sticker pack. `emoji` is sent along with the sticker.
     */
    @Throws(IceException::class)
    override suspend fun sendStickerTo(`conversation`: ConversationId, `packId`: kotlin.String, `stickerId`: kotlin.String, `emoji`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            // Same acquire loop; the destroyed and overflow checks both throw before the
            // conversation is lowered.
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            // The sticker fields are lowered as three required strings followed by an optional
            // reply id.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_sticker_to(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterString.lower(`packId`), FfiConverterString.lower(`stickerId`), FfiConverterString.lower(`emoji`), FfiConverterOptionalLong.lower(`replyTo`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeMessage.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Send a text message to a conversation.
     * `reply_to` is the optional replied-to message id.
     */
    @Throws(IceException::class)
    override suspend fun sendTextTo(`conversation`: ConversationId, `body`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            // ConversationId, body and the optional replyTo are lowered in that order. sendText is
            // the counterpart that addresses a peer.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_send_text_to(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterString.lower(`body`), FfiConverterOptionalLong.lower(`replyTo`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeMessage.lift(it) },
            IceException.ErrorHandler
        )
    }

    /**
     * Set the chat-state signal for a conversation.
     */
    @Throws(IceException::class)
    override suspend fun setChatState(`conversation`: ConversationId, `state`: ChatState) {
        // Hold a call reference so the handle stays alive while the call is started.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        val rustFuture = try {
            // state is lowered with FfiConverterTypeChatState, and the resulting future is void.
            UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_chat_state(uniffiCloneHandle(), FfiConverterTypeConversationId.lower(`conversation`), FfiConverterTypeChatState.lower(`state`))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
            { Unit },
            IceException.ErrorHandler
        )
    }

    
    // Returns to the shape where callWithHandle sits inside uniffiRustCallAsync, so the count
    // covers only the creation of the future. untilMs is an unsigned 64-bit value lowered by
    // FfiConverterULong.
    @Throws(IceException::class)
    override suspend fun `setConversationMuted`(`conversation`: ConversationId, `untilMs`: kotlin.ULong) {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_conversation_muted(it,FfiConverterTypeConversationId.lower(`conversation`),FfiConverterULong.lower(`untilMs`), )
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

    
    // Conversation-addressed variant of setTyping. Unlike setTyping, it releases the count before
    // the await.
    @Throws(IceException::class)
    override suspend fun `setConversationTyping`(`conversation`: ConversationId, `started`: kotlin.Boolean) {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_conversation_typing(it,FfiConverterTypeConversationId.lower(`conversation`),FfiConverterBoolean.lower(`started`), )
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

    
    // groupId and account are both byte arrays, so swapping them would compile; the order must
    // match the native signature. admin is lowered last, as a Boolean.
    @Throws(IceException::class)
    override suspend fun `setGroupAdmin`(`groupId`: kotlin.ByteArray, `account`: kotlin.ByteArray, `admin`: kotlin.Boolean) {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_group_admin(it,FfiConverterByteArray.lower(`groupId`),FfiConverterByteArray.lower(`account`),FfiConverterBoolean.lower(`admin`), )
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

    /**
     * Set the expire timer on a group.
     * Returns the resulting number of seconds.
     */
    @Throws(IceException::class)
    override suspend fun `setGroupExpireTimer`(`groupId`: kotlin.ByteArray, `seconds`: kotlin.UInt): kotlin.UInt {
        // Unlike the void setters, this future completes with a u32, so the u32 poll, complete and
        // free functions must be used together and FfiConverterUInt lifts the result.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_group_expire_timer(it,FfiConverterByteArray.lower(`groupId`),FfiConverterUInt.lower(`seconds`), )
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_u32(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_u32(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_u32(future) },
            // lift function
            { FfiConverterUInt.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,
        )
    }

    /**
     * Enable or disable the group's invite link.
     * Returns the current link, or null.
     */
    @Throws(IceException::class)
    override suspend fun `setGroupInviteLink`(`groupId`: kotlin.ByteArray, `on`: kotlin.Boolean): GroupInviteLink? {
        // The result is optional: FfiConverterOptionalTypeGroupInviteLink yields null when the
        // buffer holds no link.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_group_invite_link(it,FfiConverterByteArray.lower(`groupId`),FfiConverterBoolean.lower(`on`), )
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeGroupInviteLink.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,
        )
    }

    /**
     * Set or clear (with null) a group's photo.
     */
    @Throws(IceException::class)
    override suspend fun `setGroupPhoto`(`groupId`: kotlin.ByteArray, `photoPath`: kotlin.String?) {
        // A null photoPath is lowered as an absent optional string.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_group_photo(it,FfiConverterByteArray.lower(`groupId`),FfiConverterOptionalString.lower(`photoPath`), )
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

    /**
     * Set a group's settings.
     */
    @Throws(IceException::class)
    override suspend fun `setGroupSettings`(`groupId`: kotlin.ByteArray, `settings`: GroupSettings) {
        // settings is lowered as a single GroupSettings record next to the group's bytes.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_group_settings(it,FfiConverterByteArray.lower(`groupId`),FfiConverterTypeGroupSettings.lower(`settings`), )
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

    /**
     * Sync the client's groups.
     */
    @Throws(IceException::class)
    override suspend fun `syncGroups`() {
        // Only the handle is passed; the trailing comma leaves the argument list unchanged.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_sync_groups(it, )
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

    // Wraps uniffiRustCallAsync in callWithHandle, so the count stays held until the future
    // finishes. There is no @Throws, so Java callers see no declared IceException even though the
    // error handler can raise one.
    override suspend fun `setBlocked`(`peer`: kotlin.ByteArray, `blocked`: kotlin.Boolean) {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_blocked(
                    it,
                    FfiConverterByteArray.lower(`peer`),
                    FfiConverterBoolean.lower(`blocked`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    // Like setBlocked, this is counted for the whole await. The u32 result is lifted while the
    // count is still held.
    override suspend fun `setExpireTimer`(`peer`: kotlin.ByteArray, `seconds`: kotlin.UInt): kotlin.UInt {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_expire_timer(
                    it,
                    FfiConverterByteArray.lower(`peer`),
                    FfiConverterUInt.lower(`seconds`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_u32(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_u32(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_u32(future) },
                // lift function
                { FfiConverterUInt.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    // Counted for the whole await. untilMs is lowered through FfiConverterULong as an unsigned
    // 64-bit value.
    override suspend fun `setMuted`(`peer`: kotlin.ByteArray, `untilMs`: kotlin.ULong) {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_muted(
                    it,
                    FfiConverterByteArray.lower(`peer`),
                    FfiConverterULong.lower(`untilMs`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    // Two flags are lowered in order, readReceipts and then typingIndicators. Both are Booleans,
    // so swapping them would compile.
    override suspend fun `setPrivacy`(`readReceipts`: kotlin.Boolean, `typingIndicators`: kotlin.Boolean) {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_privacy(
                    it,
                    FfiConverterBoolean.lower(`readReceipts`),
                    FfiConverterBoolean.lower(`typingIndicators`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    // name and avatarPath may each be null, and removeAvatar is passed as a separate flag. All
    // three are lowered in order while the count is held.
    override suspend fun `setProfile`(`name`: kotlin.String?, `avatarPath`: kotlin.String?, `removeAvatar`: kotlin.Boolean) {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_profile(
                    it,
                    FfiConverterOptionalString.lower(`name`),
                    FfiConverterOptionalString.lower(`avatarPath`),
                    FfiConverterBoolean.lower(`removeAvatar`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    // kind and token are both required strings lowered in that order. Holding the count through
    // the await keeps the object alive until the future resolves.
    override suspend fun `setPushToken`(`kind`: kotlin.String, `token`: kotlin.String) {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_push_token(
                    it,
                    FfiConverterString.lower(`kind`),
                    FfiConverterString.lower(`token`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    // pin may be null and is lowered through FfiConverterOptionalString.
    override suspend fun `setRecoveryPin`(`pin`: kotlin.String?) {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_recovery_pin(
                    it,
                    FfiConverterOptionalString.lower(`pin`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    // Peer-addressed typing signal, counted for the full await, whereas setConversationTyping
    // counts only the creation of the future.
    override suspend fun `setTyping`(`peer`: kotlin.ByteArray, `started`: kotlin.Boolean) {
        return callWithHandle {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_set_typing(
                    it,
                    FfiConverterByteArray.lower(`peer`),
                    FfiConverterBoolean.lower(`started`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    /**
     * Leave a group.
     */
    @Throws(IceException::class)
    override suspend fun `leaveGroup`(`groupId`: kotlin.ByteArray) {
        // Goes back to the shorter counting: only the creation of the future is counted, and then
        // the void family finishes it.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_leave_group(it,FfiConverterByteArray.lower(`groupId`), )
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

    /**
     * Mark everything in a conversation read.
     */
    @Throws(IceException::class)
    override suspend fun `markConversationRead`(`conversation`: ConversationId) {
        // The ConversationId is lowered by FfiConverterTypeConversationId; completion yields Unit.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_mark_conversation_read(it,FfiConverterTypeConversationId.lower(`conversation`), )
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

    /**
     * Preview a group link without joining.
     */
    @Throws(IceException::class)
    override suspend fun `previewGroupLink`(`url`: kotlin.String): GroupLinkPreview {
        // Passes the url as a string and lifts a GroupLinkPreview from the rust buffer once the
        // future completes.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_preview_group_link(it,FfiConverterString.lower(`url`), )
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeGroupLinkPreview.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,
        )
    }

    /**
     * Profiles of the given accounts.
     */
    @Throws(IceException::class)
    override suspend fun `profiles`(`accounts`: List<kotlin.ByteArray>): List<MemberProfile> {
        // The account list is lowered as one byte-array sequence, and the profiles come back as
        // one decoded sequence.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_profiles(it,FfiConverterSequenceByteArray.lower(`accounts`), )
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeMemberProfile.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,
        )
    }

    /**
     * Add a member back to a group.
     */
    @Throws(IceException::class)
    override suspend fun `readdGroupMember`(`groupId`: kotlin.ByteArray, `account`: kotlin.ByteArray) {
        // groupId and account are lowered in that order, and the void future signals only
        // completion.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_readd_group_member(it,FfiConverterByteArray.lower(`groupId`),FfiConverterByteArray.lower(`account`), )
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

    /**
     * Remove members from a group.
     */
    @Throws(IceException::class)
    override suspend fun `removeGroupMembers`(`groupId`: kotlin.ByteArray, `accounts`: List<kotlin.ByteArray>) {
        // accounts is lowered as a single sequence after groupId, so one native call handles the
        // whole list.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_remove_group_members(it,FfiConverterByteArray.lower(`groupId`),FfiConverterSequenceByteArray.lower(`accounts`), )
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

    /**
     * Repair a group, dropping the given members.
     */
    @Throws(IceException::class)
    override suspend fun `repairGroup`(`groupId`: kotlin.ByteArray, `drop`: List<kotlin.ByteArray>): GroupInfo {
        // drop is lowered as one sequence. The updated GroupInfo is lifted from the rust buffer.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_repair_group(it,FfiConverterByteArray.lower(`groupId`),FfiConverterSequenceByteArray.lower(`drop`), )
            },
            { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeGroupInfo.lift(it) },
            // Error FFI converter
            IceException.ErrorHandler,
        )
    }

    /**
     * Ask to join a group through its link.
     */
    @Throws(IceException::class)
    override suspend fun `requestToJoinGroup`(`url`: kotlin.String) {
        return uniffiRustCallAsync(
            callWithHandle {
                // The url is the only argument besides the handle, and errors come back as
                // IceException when the future completes.
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_request_to_join_group(it,FfiConverterString.lower(`url`), )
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

    // Empty companion object; this body declares no members in it.
    companion object

}
