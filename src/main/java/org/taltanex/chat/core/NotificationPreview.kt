package org.taltanex.chat.core

/** What the notification reveals. */
enum class NotificationPreview {
    /** Sender and body. */
    NAME_AND_MESSAGE,

    /** Sender only. */
    NAME_ONLY,

    /** No previews. */
    NOTHING,
    /**
     * Constants run from most to least revealing, and their ordinals follow that order.
     */
    ;

    companion object
}
