package org.taltanex.chat.ui.chats

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Reference count of holders that want the screen kept secure. [release]
 * never lets the count drop below zero.
 */
object SecureScreen {
    private val _holds = MutableStateFlow(0)
    val holds: StateFlow<Int> = _holds

    /**
     * update retries atomically, so concurrent acquire and release calls never lose a count.
     */
    fun acquire() = _holds.update { it + 1 }
    fun release() = _holds.update { (it - 1).coerceAtLeast(0) }
}
