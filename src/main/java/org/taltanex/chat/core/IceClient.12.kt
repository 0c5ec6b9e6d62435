package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

/**
 * Each method borrows the native handle through callWithHandle and awaits the resulting native
 * future. Errors come back as IceException.
 */
open class IceClient : Disposable, AutoCloseable, IceClientInterface
{
    // Count of callers holding the object alive. Zero means destroyed, and callWithHandle refuses
    // to run then, so a call never brings a freed object back.
    private val callCounter: AtomicLong

    private val cleanable: UniffiCleaner.Cleanable?

    internal inline fun <R : Any> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Throwing here, before any increment, leaves the counter untouched for a destroyed
            // object.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count that could
            // later fall to zero too early.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // A fresh clone of the handle goes to each call, so the native side gets its own
            // reference for the duration of block.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaching zero here means no other call holds the object any more. The cleanup
                // then runs now, after block has returned, rather than while a call is still using
                // the handle.
                cleanable?.clean()
            }
        }
    }

    
    @Throws(IceException::class)
    override suspend fun `setConversationMuted`(`conversation`: ConversationId, `untilMs`: kotlin.ULong) {
        // callWithHandle runs at once to start the native call and return its future. The counter
        // therefore covers only starting the call, not waiting for it to finish.
        return uniffiRustCallAsync(
            callWithHandle {
                // untilMs is passed as an unsigned 64-bit value, so values above Long.MAX_VALUE
                // keep their meaning across the boundary.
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
        // The u32 poll, complete and free functions must match the UInt lift below. Pairing them
        // with another result kind would read the result wrongly.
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
        // An optional record comes back in a rust buffer, so the rust_buffer future functions are
        // used. The lift yields null when no link is present.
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
        return uniffiRustCallAsync(
            callWithHandle {
                // A null photoPath is lowered as an empty optional, which is how the photo is
                // cleared.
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

    
    @Throws(IceException::class)
    override suspend fun `accept`(`peer`: kotlin.ByteArray) {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_accept(it,FfiConverterByteArray.lower(`peer`), )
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

    
}
