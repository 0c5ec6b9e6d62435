/*
 * Defines the closed set of client errors: each variant overrides message to print its own field
 * as "name=value", or an empty string when it has no field. Because the class is sealed, a when
 * over IceException can list every variant without an else branch. The companion is the error
 * handler for native calls: when a call reports an error, the error buffer goes to lift, which
 * hands it to FfiConverterTypeIceError to rebuild the matching variant.
 */
package org.taltanex.chat.core

/**
 * Errors raised by the client, each variant carrying its own details.
 */
sealed class IceException: Exception() {
    
    /**
     * cap is unsigned, so a limit of 256 reads as "cap=256" and can never print as negative.
     */
    class GroupFull(
        val `cap`: UInt
    ) : IceException() {
        override val message
            get() = "cap=${ `cap` }"
    }
    
    /**
     * Variants without fields return "" rather than null, so message is never null for any
     * variant.
     */
    class IdentityChanged : IceException() {
        override val message
            get() = ""
    }
    
    class Internal(
        val `detail`: String
    ) : IceException() {
        override val message
            get() = "detail=${ `detail` }"
    }
    
    class Invalid(
        val `reason`: String
    ) : IceException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    class Network(
        val `detail`: String
    ) : IceException() {
        override val message
            get() = "detail=${ `detail` }"
    }
    
    class NoAccount : IceException() {
        override val message
            get() = ""
    }
    
    class NotAllowed : IceException() {
        override val message
            get() = ""
    }
    
    class NotFound : IceException() {
        override val message
            get() = ""
    }
    
    class RateLimited : IceException() {
        override val message
            get() = ""
    }
    
    class Refused(
        val `code`: String
    ) : IceException() {
        override val message
            get() = "code=${ `code` }"
    }
    
    class Unauthorized : IceException() {
        override val message
            get() = ""
    }
    
    class WrongKey : IceException() {
        override val message
            get() = ""
    }
    
    
    /**
     * The companion is named, so IceException.ErrorHandler can be passed wherever a
     * UniffiRustCallStatusErrorHandler<IceException> is expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<IceException> {
        override fun lift(error_buf: RustBuffer.ByValue): IceException = FfiConverterTypeIceError.lift(error_buf)
    }
}
