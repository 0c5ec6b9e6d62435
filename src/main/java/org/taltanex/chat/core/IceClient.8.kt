package org.taltanex.chat.core

/**
 * Each method passes the handle supplied by callWithHandle as the first native argument; as an
 * AutoCloseable, close this client once no more calls will be made.
 */
public open class IceClient: Disposable, AutoCloseable, IceClientInterface
{

    
    // Suspends until the native future completes; native failures come back as IceException
    // through ErrorHandler, matching the Throws declaration.
    @Throws(IceException::class)
    open suspend fun `sendCall`(`peer`: kotlin.ByteArray, `message`: kotlin.ByteArray)
        
     = 
    callWithHandle {
        // The poll, complete and free functions must share the native method's result kind, here
        // void; pairing them with another kind would misread the result.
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

    
    @Throws(IceException::class)
    open suspend fun `cancelHistory`()
        
     = 
    callWithHandle {
        // The only argument is the handle, and the void result is lifted to Unit.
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

    
    @Throws(IceException::class)
    open suspend fun `deviceAllowance`(): DeviceAllowance = 
        callWithHandle {
            // The result comes back as a rust buffer, so all three future functions use the
            // rust_buffer variants and the lift decodes it into DeviceAllowance.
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
        

    @Throws(IceException::class)
    open suspend fun `estimateHistory`(`options`: HistoryTransfer): HistoryEstimate = 
        callWithHandle {
            // Options are lowered into the native format before the call; the estimate comes back
            // as a rust buffer and is lifted into HistoryEstimate.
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
        

    @Throws(IceException::class)
    open suspend fun `linkDeviceWith`(`qr`: kotlin.String, `history`: HistoryTransfer?): kotlin.UShort = 
        callWithHandle {
            // A null history is lowered through the optional converter, so linking without a
            // history transfer is allowed; the result comes back as a u16 and is lifted to UShort.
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
        

    
    @Throws(IceException::class)
    open suspend fun `renameThisDevice`(`name`: kotlin.String)
        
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

    
    @Throws(IceException::class)
    open suspend fun `requestHistory`()
        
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

    
    @Throws(IceException::class)
    open suspend fun `sendHistory`(`deviceNo`: kotlin.UShort, `options`: HistoryTransfer)
        
     = 
    callWithHandle {
        // deviceNo is lowered as an unsigned 16-bit value, so it ranges from 0 to 65535.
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

    
}
