package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin handle for a native client object; every method reaches the native side through
 * callWithPointer, so calls fail once the handle is destroyed.
 */
class IceClient: Disposable, AutoCloseable, IceClientInterface
{

    // Count of holders of the native object. Zero means destroyed, and each in-flight call adds
    // one for its duration.
    private val callCounter: AtomicLong
    // Releases the native object when the count reaches zero. May be null, in which case nothing
    // is released here.
    private val cleanable: UniffiCleaner.Cleanable?

    internal inline fun <R> callWithPointer(block: (ptr: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads and bumps the count in one compare-and-set loop, so a concurrent decrement to
            // zero can never be missed between the check and the increment.
            val c = this.callCounter.get()
            // A zero count is final: once destroyed, a call throws instead of reviving the object.
            if (c == 0L) {
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            // Refuses the increment rather than let c + 1 wrap to Long.MIN_VALUE, which would
            // break the zero test.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block runs only while this call's share of the count is held, so the object
            // cannot be released during it.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaching zero here means no other holder remains, so whichever call ends last
                // releases the native object.
                cleanable?.clean()
            }
        }
    }

    // Blocking call with no result; a failure status is checked by uniffiRustCall rather than
    // mapped to IceException.
    override fun reconnect()
        = 
    callWithPointer {
        it.let { ptr ->
            uniffiRustCall { _status ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_reconnect(
                    ptr,
                    _status,)
            }
        }
    }

    override fun reconnectIfDead()
        = 
    callWithPointer {
        it.let { ptr ->
            uniffiRustCall { _status ->
                UniffiLib.uniffi_ice_ffi_fn_method_iceclient_reconnect_if_dead(
                    ptr,
                    _status,)
            }
        }
    }

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun recoverAccount(`username`: kotlin.String, `recoveryWords`: kotlin.String, `pin`: kotlin.String?, `platform`: kotlin.String): AccountInfo {
        // The count is held only while the native future is created, not while it is polled. The
        // poll, complete and free functions must match the rust_buffer return kind that the lift
        // function decodes.
        return uniffiRustCallAsync(
                callWithPointer {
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

    // The returned buffer is decoded as a License; native errors surface as IceException through
    // the error handler.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun redeemLicense(`licenseKey`: kotlin.String): License {
        return uniffiRustCallAsync(
                callWithPointer {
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

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun removeDevice(`deviceNo`: kotlin.UShort) {
        // Uses the void future functions because there is no result to decode, so the lift
        // function just returns Unit.
        return uniffiRustCallAsync(
                callWithPointer {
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

    // peer is passed as raw bytes; the result buffer is decoded as a SafetyNumber.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun safetyNumber(`peer`: kotlin.ByteArray): SafetyNumber {
        return uniffiRustCallAsync(
                callWithPointer {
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

    // A null replyTo is sent as an absent optional, not as 0. An empty files list is passed on as
    // is.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun sendFiles(`peer`: kotlin.ByteArray, `files`: List<OutgoingFile>, `caption`: kotlin.String, `replyTo`: kotlin.Long?, `viewOnce`: kotlin.Boolean): Message {
        return uniffiRustCallAsync(
                callWithPointer {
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

    // packId, stickerId and emoji are passed unchanged; a null replyTo is lowered as an absent
    // optional.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun sendSticker(`peer`: kotlin.ByteArray, `packId`: kotlin.String, `stickerId`: kotlin.String, `emoji`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        return uniffiRustCallAsync(
                callWithPointer {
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

    // Only the optional replyTo may be null; peer and body are always lowered and sent.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    @Throws(IceException::class)
    override suspend fun sendText(`peer`: kotlin.ByteArray, `body`: kotlin.String, `replyTo`: kotlin.Long?): Message {
        return uniffiRustCallAsync(
                callWithPointer {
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

    
}
