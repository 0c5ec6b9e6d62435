/*
 * Holds the account's license values in mutable fields; validUntil may be null.
 */
package org.taltanex.chat.core

/** License details of the account. */
data class License (
    
    var `tier`: String, 
    var `status`: String, 
    var `validUntil`: String?, 
    var `maxDevices`: kotlin.Int, 
    var `maxFileMb`: kotlin.Int
    
) {
    
    companion object
    
    
}
