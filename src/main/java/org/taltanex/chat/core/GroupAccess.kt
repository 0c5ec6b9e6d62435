package org.taltanex.chat.core

/** Which members a group permission applies to. */
enum class GroupAccess {
    /** Allowed for everyone. */
    ALL,
    /** Allowed for admins only. */
    ADMINS,
    ;
    /**
     * The empty companion gives extension functions a target on GroupAccess.
     */
    companion object
}
