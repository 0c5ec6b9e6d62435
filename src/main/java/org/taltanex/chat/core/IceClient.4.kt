package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

open class IceClient : Disposable, AutoCloseable, IceClientInterface
{

    // Null means there is nothing to run when the count reaches zero.
    private val cleanable: UniffiCleaner.Cleanable?

    private val callCounter = AtomicLong(1)

    @Throws(IceException::class)
    override suspend fun `linkDevice`(`qr`: kotlin.String): kotlin.UShort {
        // The poll, complete and free functions must share the suffix of the lifted type: u16 for
        // UShort here, rust_buffer for strings, byte arrays and lists, and void for Unit.
        return uniffiRustCallAsync(
        callWithHandle {
        // callWithHandle covers only the start of the future. The count is released before the
        // future is polled, so the await itself holds no count.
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

    @Throws(IceException::class)
    override suspend fun `lookupUsername`(`username`: kotlin.String): kotlin.ByteArray {
        return uniffiRustCallAsync(
        callWithHandle {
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

    @Throws(IceException::class)
    override suspend fun `messages`(`peer`: kotlin.ByteArray, `limit`: kotlin.UInt): List<Message> {
        return uniffiRustCallAsync(
        callWithHandle {
        // limit is unsigned and is lowered as a UInt.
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

    // Unlike the other methods this one is not suspending and blocks the calling thread. A failure
    // reported through _status is raised as IceException by the error handler.
    @Throws(IceException::class)override fun `myProfile`(): MyProfile {
            // Lifting runs after callWithHandle has returned, so the count is already released by
            // then.
            return FfiConverterTypeMyProfile.lift(
    callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status ->
    UniffiLib.`uniffi_ice_ffi_fn_method_iceclient_my_profile`(it,
        _status)
    }
    })
    }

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
        return uniffiRustCallAsync(
        callWithHandle {
        // emoji may be null, and the optional-string converter lowers null as an absent value.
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

    // The counter starts at 1, so balanced calls alone never bring it to zero. Zero is read as
    // destroyed, and every later call is rejected before any native call is made.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Adding one to Long.MAX_VALUE would wrap to a negative count, so the call is refused
            // instead.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Because the decrement sits in finally, a block that throws still gives back its
            // count.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Only the decrement that reaches zero cleans, so cleaning waits for the last
                // in-flight call to finish.
                cleanable?.clean()
            }
        }
    }
}
