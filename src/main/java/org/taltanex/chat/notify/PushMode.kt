package org.taltanex.chat.notify

/** How this phone is woken for new messages while the app is in the background; see [Push]. */
enum class PushMode {
    /** A UnifiedPush distributor wakes us. */
    UNIFIED_PUSH,

    /** Google push wakes us. */
    FCM,

    /** The app's own live connection, kept up by [ConnectionService] and the [Watchdog]. */
    CONNECTION,
}
