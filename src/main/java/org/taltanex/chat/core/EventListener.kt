/*
 * Callback for IceEvent values, usable as a lambda since it is a fun interface.
 */
package org.taltanex.chat.core

fun interface EventListener {
    fun onEvent(event: IceEvent): Unit
    companion object
}
