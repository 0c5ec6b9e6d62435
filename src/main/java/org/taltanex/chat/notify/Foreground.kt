package org.taltanex.chat.notify

/** What the UI shows right now, written by MainActivity and read by notifications and calls. */
object Foreground {
    /** True while MainActivity is resumed. */
    @Volatile var visible = false

    /** Hex id of the conversation (peer or group) on screen, or null. */
    @Volatile var openChat: String? = null
}
