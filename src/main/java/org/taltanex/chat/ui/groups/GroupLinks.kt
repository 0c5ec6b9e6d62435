package org.taltanex.chat.ui.groups

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Tiny cross-screen signal for shared group/channel links. Holds at most one
 * pending URL at a time.
 */
object GroupLinks {
    val pending = MutableStateFlow<String?>(null)

    fun open(url: String) {
        // A newer link replaces any still pending, and an equal value emits nothing new.
        pending.value = url.trim()
    }
}
