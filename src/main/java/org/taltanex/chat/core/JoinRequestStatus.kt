package org.taltanex.chat.core

/**
 * State of your own request to join a group.
 */
enum class JoinRequestStatus {
    NOT_ASKED,
    PENDING,
    APPROVED,
    DECLINED,
    LINK_GONE,
    JOINED;
    
    /**
     * The empty companion lets other files attach extension functions to this type.
     */
    companion object
}
