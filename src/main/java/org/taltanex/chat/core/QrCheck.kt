package org.taltanex.chat.core

/** The outcome of checking a contact's QR payload against their accepted identity. */
enum class QrCheck {
    /** The QR matches the identity this contact is pinned to. */
    VERIFIED,

    /** A valid QR for a *different* identity. */
    MISMATCH,

    /** Not a chat QR. */
    INVALID,
    /**
     * Removing this semicolon breaks compilation, because members follow the constants.
     */
    ;

    companion object
}
