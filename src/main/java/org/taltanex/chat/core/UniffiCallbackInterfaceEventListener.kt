package org.taltanex.chat.core

import com.sun.jna.Pointer
import com.sun.jna.Structure

internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(`handle`: Long,)
}

internal interface UniffiCallbackInterfaceEventListenerMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`event`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer?,uniffiCallStatus: UniffiRustCallStatus,)
}

/**
 * The table the native side calls an EventListener through: onEvent, then uniffiFree.
 */
@Structure.FieldOrder("onEvent", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceEventListener(
    @JvmField var `onEvent`: UniffiCallbackInterfaceEventListenerMethod0? = null,
    @JvmField var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure()

// Runs a foreign-implemented method, reporting an exception to the native side as a panic.
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

// The Kotlin side of EventListener for listeners passed to the native side as handles.
internal object uniffiCallbackInterfaceEventListener {
    internal object `onEvent`: UniffiCallbackInterfaceEventListenerMethod0 {
        override fun callback(`uniffiHandle`: Long,`event`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer?,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeEventListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`onEvent`(
                    FfiConverterTypeIceEvent.lift(`event`),
                )
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeEventListener.handleMap.remove(handle)
        }
    }

    // Held here for good: the native side keeps calling through it.
    internal var vtable = UniffiVTableCallbackInterfaceEventListener(
        `onEvent`,
        uniffiFree,
    )

    // Hands the table to the native side once, when the library is registered.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_ice_ffi_fn_init_callback_vtable_eventlistener(vtable)
    }
}
