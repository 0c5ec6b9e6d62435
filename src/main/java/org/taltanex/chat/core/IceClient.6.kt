package org.taltanex.chat.core

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

public interface IceClientInterface {
    
    /**
     * List the stickers you have downloaded, as metadata.
     */
    suspend fun `allStickers`(): List<StickerInfo>
    
    /**
     * Change a group's cosmetic name/image. `at` supplies freshness; `sender_pid` is
     * checked against the roster (only admins may change the cosmetics).
     */
    suspend fun `changeGroup`(`groupId`: kotlin.ByteArray, `name`: kotlin.String?, `imagePath`: kotlin.String?, `audioPath`: kotlin.String?, `removeImage`: kotlin.Boolean, `removeAudio`: kotlin.Boolean, `at`: kotlin.DoubleArray, `senderPid`: kotlin.ByteArray)
    
    /**
     * True if you've set a pin (the FFI answer for "prompt for it on open?"). The pin value is
     * never read out.
     */
    suspend fun `chatLockActive`(): kotlin.Boolean
    
    /**
     * Lock or unlock a chat (on-device conversation list). Fails if no pin is set.
     */
    suspend fun `chatSetLocked`(`peer`: kotlin.ByteArray, `locked`: kotlin.Boolean)
    
    /**
     * Pin/unpin a chat in the ranked conversation list (on-device, SQLCipher).
     */
    suspend fun `chatSetPinned`(`peer`: kotlin.ByteArray, `pinned`: kotlin.Boolean)
    
    /**
     * Set (or replace) the pin. Requires the home vault unlocked. The pin must be non-empty.
     */
    suspend fun `chatSetPin`(`pin`: kotlin.String)
    
    /**
     * Move the selected chats to (or out of, `None`) a folder. The FFI mirror of
     * [`crate::Profile::folder_move`].
     */
    suspend fun `chatsFolderMove`(`peers`: List<kotlin.ByteArray>, `folder`: kotlin.String?)
    
    /**
     * Drop downloaded stickers nothing references any more (call after `sticker_forget`). Returns
     * the bytes reclaimed.
     */
    suspend fun `clearUnusedStickers`(): kotlin.ULong
    
    /**
     * Blob id of a group's photo, `None` if it has none — fetch the bytes with
     * [`Self::fetch_blob`] and, since the group has no cover of its own, fall back to a member's
     * avatar on `None`.
     */
    suspend fun `groupImageId`(`groupId`: kotlin.ByteArray): kotlin.ByteArray?
    
    /**
     * Block or unblock a peer.
     */
    suspend fun `setBlocked`(`peer`: kotlin.ByteArray, `blocked`: kotlin.Boolean)
    
    /**
     * Set a peer's message expire timer, in seconds.
     */
    suspend fun `setExpireTimer`(`peer`: kotlin.ByteArray, `seconds`: kotlin.UInt): kotlin.UInt
    
    /**
     * Mute a peer until `untilMs` (milliseconds).
     */
    suspend fun `setMuted`(`peer`: kotlin.ByteArray, `untilMs`: kotlin.ULong)
    
    /**
     * Set what is sent to peers: read receipts and typing indicators.
     */
    suspend fun `setPrivacy`(`readReceipts`: kotlin.Boolean, `typingIndicators`: kotlin.Boolean)
    
    /**
     * Set your own name and/or avatar (pass the path of a local file you picked).
     */
    suspend fun `setProfile`(`name`: kotlin.String?, `avatarPath`: kotlin.String?, `removeAvatar`: kotlin.Boolean)
    
    /**
     * Register your device's push token.
     */
    suspend fun `setPushToken`(`kind`: kotlin.String, `token`: kotlin.String)
    
    /**
     * Set (or clear) the recovery PIN.
     */
    suspend fun `setRecoveryPin`(`pin`: kotlin.String?)
    
    /**
     * Emit a typing indicator.
     */
    suspend fun `setTyping`(`peer`: kotlin.ByteArray, `started`: kotlin.Boolean)
    
    companion object
}

/**
 * The FFI handle: an [`Ice`] plus the [`Contacts`] resolver.
 */
open class IceClient: Disposable, AutoCloseable, IceClientInterface
{

    constructor(handle: Long) {
        this.handle = handle
        // Registers a cleaner, so the handle is still freed when this object becomes unreachable
        // without destroy() or close() ever being called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Only used for tests. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // A handle of 0 stands for "no native object". With cleanable set to null, destroy() has
        // nothing to free.
        this.handle = 0L
        this.cleanable = null
    }

    // Owned by this object and freed once, through the cleaner, when the count reaches 0. Calls
    // never pass it on directly, only clones of it.
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = kotlinx.atomicfu.atomic(false)
    // Starts at 1, which stands for the reference owned by this object and released by destroy().
    // Each call in flight adds 1 on top.
    private val callCounter = AtomicLong(1L)

    // Frees this.handle directly, without going through the call counter or the cleaner.
    open protected fun freeRustArcPtr() {
        // To be overridden in tests
        uniffiRustCall() { status -> 
            UniffiLib.uniffi_ice_ffi_fn_free_iceclient(this.handle, status)
        }
    }

    // Can be called any number of times. The compareAndSet lets only the first call give up the
    // initial count of 1, so later calls can't push the count below the number of calls in flight.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Null for objects built with the NoPointer constructor, so nothing is freed for
                // them.
                cleanable?.clean()
            }
        }
    }

    // Routes to destroy(), so try-with-resources and use {} release the object the same way as an
    // explicit destroy().
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Keeps the native object alive for the length of one call. The count starts at 1 for the
    // object's own reference, and every running call adds 1. Example: the count is 1 at creation
    // and 2 during a call. If destroy() runs during that call, the count drops to 1. The call's
    // finally block then takes it to 0 and frees the handle only then. The handle is never freed
    // under a call that is running.
    internal inline fun <T> callWithPointer(block: (handle: Long) -> T): T {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the count, checks it, then tries to swap it for c + 1. If another thread
            // changed it in between, compareAndSet fails and the loop retries with the new value.
            // A plain incrementAndGet could revive a count that had already reached 0.
            val c = this.callCounter.get()
            // A count of 0 means destroy() ran and no calls remain, so the handle may already be
            // freed. Any use after that is rejected here, not passed to native code.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative value, which would break the zero check that
            // decides when to free.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Each call gets a fresh handle from uniffiCloneHandle(), not this.handle itself. The
            // cloned handle is never freed on the Kotlin side.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Disposable {
        /**
         * Frees the handle captured at construction, the same value as this.handle.
         */
        override fun destroy() {
            uniffiRustCall { status ->
                UniffiLib.uniffi_ice_ffi_fn_free_iceclient(handle, status)
            }
        }
    }

    // Returns a new handle to the same native object. The original stays owned by this IceClient.
    fun uniffiCloneHandle(): Long {
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_ice_ffi_fn_clone_iceclient(handle, status)
        }
    }

    // The poll, complete and free functions must all match the return type: rust_buffer for a
    // list, i8 for Boolean, u64 for ULong, u32 for UInt, void for Unit. Changing a return type
    // means changing all three plus the lift.
    override suspend fun `allStickers`(): List<StickerInfo> {
        return callWithPointer {
            // This call passes UniffiNullRustCallStatusErrorHandler, not
            // IceException.ErrorHandler, so no error is lifted into IceException here. The same
            // holds for changeGroup, chatLockActive, chatSetPinned, chatsFolderMove and
            // clearUnusedStickers.
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_all_stickers(
                    it
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterSequenceTypeStickerInfo.lift(it) },
                // Error FFI converter
                UniffiNullRustCallStatusErrorHandler,
            )
        }
    }

    // The name, image and audio are optional and are sent as nullable strings. Removal is
    // requested separately through the two flags. `at` crosses as a DoubleArray, and senderPid as
    // raw bytes.
    override suspend fun `changeGroup`(`groupId`: kotlin.ByteArray, `name`: kotlin.String?, `imagePath`: kotlin.String?, `audioPath`: kotlin.String?, `removeImage`: kotlin.Boolean, `removeAudio`: kotlin.Boolean, `at`: kotlin.DoubleArray, `senderPid`: kotlin.ByteArray) {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_change_group(
                    it,
                    FfiConverterByteArray.lower(`groupId`),
                    FfiConverterOptionalString.lower(`name`),
                    FfiConverterOptionalString.lower(`imagePath`),
                    FfiConverterOptionalString.lower(`audioPath`),
                    FfiConverterBoolean.lower(`removeImage`),
                    FfiConverterBoolean.lower(`removeAudio`),
                    FfiConverterDoubleArray.lower(`at`),
                    FfiConverterByteArray.lower(`senderPid`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                UniffiNullRustCallStatusErrorHandler,
            )
        }
    }

    // The Boolean crosses the boundary as an i8 and is turned back into a Boolean by
    // FfiConverterBoolean.
    override suspend fun `chatLockActive`(): kotlin.Boolean {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_chat_lock_active(
                    it
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_i8(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_i8(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_i8(future) },
                // lift function
                { FfiConverterBoolean.lift(it) },
                // Error FFI converter
                UniffiNullRustCallStatusErrorHandler,
            )
        }
    }

    override suspend fun `chatSetLocked`(`peer`: kotlin.ByteArray, `locked`: kotlin.Boolean) {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_chat_set_locked(
                    it,
                    FfiConverterByteArray.lower(`peer`),
                    FfiConverterBoolean.lower(`locked`)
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

    override suspend fun `chatSetPinned`(`peer`: kotlin.ByteArray, `pinned`: kotlin.Boolean) {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_chat_set_pinned(
                    it,
                    FfiConverterByteArray.lower(`peer`),
                    FfiConverterBoolean.lower(`pinned`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                UniffiNullRustCallStatusErrorHandler,
            )
        }
    }

    override suspend fun `chatSetPin`(`pin`: kotlin.String) {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_chat_set_pin(
                    it,
                    FfiConverterString.lower(`pin`)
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

    // An empty folder name is a different value from null. Only null is the "out of a folder"
    // case.
    override suspend fun `chatsFolderMove`(`peers`: List<kotlin.ByteArray>, `folder`: kotlin.String?) {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_chats_folder_move(
                    it,
                    FfiConverterSequenceByteArray.lower(`peers`),
                    FfiConverterOptionalString.lower(`folder`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                UniffiNullRustCallStatusErrorHandler,
            )
        }
    }

    // The u64 result is lifted to ULong, so byte counts above Long.MAX_VALUE are not read as
    // negative.
    override suspend fun `clearUnusedStickers`(): kotlin.ULong {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_clear_unused_stickers(
                    it
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_u64(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_u64(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_u64(future) },
                // lift function
                { FfiConverterULong.lift(it) },
                // Error FFI converter
                UniffiNullRustCallStatusErrorHandler,
            )
        }
    }

    // A null result means the group has no photo. Failures come back as IceException.
    override suspend fun `groupImageId`(`groupId`: kotlin.ByteArray): kotlin.ByteArray? {
        return callWithPointer {
            uniffiRustCallAsync(
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_group_image_id(
                    it,
                    FfiConverterByteArray.lower(`groupId`)
                )
                ,
                { future, callback, continuation -> UniffiLib.ffi_ice_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ice_ffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ice_ffi_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterOptionalByteArray.lift(it) },
                // Error FFI converter
                IceException.ErrorHandler,
            )
        }
    }

    override suspend fun `setBlocked`(`peer`: kotlin.ByteArray, `blocked`: kotlin.Boolean) {
        return callWithPointer {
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

    // The UInt passed in and the UInt returned both cross as u32.
    override suspend fun `setExpireTimer`(`peer`: kotlin.ByteArray, `seconds`: kotlin.UInt): kotlin.UInt {
        return callWithPointer {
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

    // untilMs is unsigned, so values above Long.MAX_VALUE are passed as they are, without sign.
    override suspend fun `setMuted`(`peer`: kotlin.ByteArray, `untilMs`: kotlin.ULong) {
        return callWithPointer {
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

    override suspend fun `setPrivacy`(`readReceipts`: kotlin.Boolean, `typingIndicators`: kotlin.Boolean) {
        return callWithPointer {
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

    override suspend fun `setProfile`(`name`: kotlin.String?, `avatarPath`: kotlin.String?, `removeAvatar`: kotlin.Boolean) {
        return callWithPointer {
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

    override suspend fun `setPushToken`(`kind`: kotlin.String, `token`: kotlin.String) {
        return callWithPointer {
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

    // Null goes across as an empty optional, which is the "clear" case in the interface comment.
    override suspend fun `setRecoveryPin`(`pin`: kotlin.String?) {
        return callWithPointer {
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

    override suspend fun `setTyping`(`peer`: kotlin.ByteArray, `started`: kotlin.Boolean) {
        return callWithPointer {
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

    

    public companion object
    
}

public object FfiConverterTypeIceClient: FfiConverter<IceClient, Long> {
    /**
     * Lowers a clone, so the receiving side gets its own handle while this IceClient stays usable
     * and still frees its own.
     */
    override fun lower(value: IceClient): Long = value.uniffiCloneHandle()

    /**
     * Takes ownership of the incoming handle. The new IceClient registers its own cleaner for it,
     * so it must not be lifted twice.
     */
    override fun lift(value: Long): IceClient {
        return IceClient(value)
    }

    /**
     * Handles are always 8 bytes, read as one big-endian Long with ByteBuffer's default order.
     */
    override fun read(buf: ByteBuffer): IceClient {
        // The Rust code always writes handles as 8 bytes.
        return lift(buf.getLong())
    }

    /**
     * Must match write(), which puts exactly one Long.
     */
    override fun allocationSize(value: IceClient) = 8UL

    /**
     * Writes a cloned handle, like lower(), so the buffer carries its own reference.
     */
    override fun write(value: IceClient, buf: ByteBuffer) {
        // The Rust code always expects handles written as 8 bytes.
        buf.putLong(lower(value))
    }
}
