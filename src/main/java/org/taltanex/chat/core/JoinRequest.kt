package org.taltanex.chat.core

/** A request to join a group. */
data class JoinRequest (
    
    var `accountId`: ByteArray, 
    var `receivedAt`: ULong
    
) {
    
    /**
     * Data-class equals and hashCode compare accountId by array reference, not contents.
     */
    companion object
    
    
}
