package org.taltanex.chat.core

import java.util.concurrent.atomic.AtomicLong

open class IceClient : Disposable, AutoCloseable, IceClientInterface
{
    // The count starts at 1 so a new object is live. A count of 0 marks it destroyed, and calls
    // then fail instead of using a released handle.
    private val callCounter: AtomicLong = AtomicLong(1L)
    private val cleanable: UniffiCleaner.Cleanable?

    // Keeps the object alive for the duration of the call by raising the call counter,
    // and cleans up if the object was destroyed while the call was running.
    private inline fun <R> callWithHandle(block: (Long) -> R): R {
        // This is a compare-and-set retry loop. It never raises the count from 0, so a destroyed
        // object cannot be revived by a racing call.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Incrementing at Long.MAX_VALUE would wrap to a negative count, so the call is
            // refused first.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        try {
            return block(this.uniffiCloneHandle())
        } finally {
            // Only the caller that brings the count to 0 runs cleanup. It runs once, after the
            // last in-flight call finishes.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Throws(IceException::class)
    
    override suspend fun setVerified(`peer`: kotlin.ByteArray, `verified`: kotlin.Boolean)
    {
    // The counter is held only while the native call creates the future. It is released before the
    // coroutine awaits the result, not when the future completes.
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
    
    @Throws(IceException::class)
    
    override suspend fun signupConfig()
        : SignupConfig {
            // The rust_buffer future functions carry the serialized SignupConfig.
            // FfiConverterTypeSignupConfig decodes it after completion.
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
    
    @Throws(IceException::class)override fun `start`(`listener`: EventListener)
        {
    callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_start(it,
        FfiConverterTypeEventListener.lower(`listener`),_status)
}
    }
    }
    
    
    // This goes through uniffiRustCall with no IceException handler, so stop declares no
    // IceException.
    override fun `stop`()
        {
    callWithHandle {
    uniffiRustCall() { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_stop(it,
        _status)
}
    }
    }
    
    @Throws(IceException::class)
    
    override suspend fun syncNow(`timeoutMs`: kotlin.UInt)
        : kotlin.Boolean {
            // The Boolean result travels through the i8 poll, complete and free functions and is
            // lifted from that byte. All three must match the result type.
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
    
    override fun `username`(): kotlin.String?  =
        callWithHandle {
    uniffiRustCall() { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_username(it,
        _status)
}
        }.let {
            // Lifting runs after callWithHandle has returned, so the counter is no longer held
            // while the returned buffer is decoded.
            FfiConverterOptionalString.lift(it)
        }
    
    @Throws(IceException::class)
    override fun callHistory(`limit`: kotlin.UInt): List<CallLogEntry>  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_call_history(it,
        FfiConverterUInt.lower(`limit`),_status)
}
        }.let {
            FfiConverterSequenceTypeCallLogEntry.lift(it)
        }
    
    @Throws(IceException::class)
    override fun callLog(`peer`: kotlin.ByteArray, `limit`: kotlin.UInt): List<CallLogEntry>  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_call_log(it,
        FfiConverterByteArray.lower(`peer`),FfiConverterUInt.lower(`limit`),_status)
}
        }.let {
            FfiConverterSequenceTypeCallLogEntry.lift(it)
        }
    
    @Throws(IceException::class)
    override fun deleteCallHistory(`id`: kotlin.Long?): Unit  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_delete_call_history(it,
        FfiConverterOptionalLong.lower(`id`),_status)
}
        }.let {
            Unit
        }
    
    @Throws(IceException::class)
    override fun recordCall(`entry`: CallLogEntry): kotlin.Long  =
        callWithHandle {
    uniffiRustCallWithError(IceException.ErrorHandler) { _status -> UniffiLib.uniffi_ice_ffi_fn_method_iceclient_record_call(it,
        FfiConverterTypeCallLogEntry.lower(`entry`),_status)
}
        }.let {
            FfiConverterLong.lift(it)
        }

}
