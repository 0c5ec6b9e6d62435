package org.taltanex.chat.core

/** Why a member could not be added. */
enum class NotAddedReason {
    NEEDS_UPDATE,
    BLOCKED,
    NOT_FOUND,
    FAILED,
    /**
     * The semicolon closes the constant list; the companion object below requires it.
     */
    ;

    companion object
}
