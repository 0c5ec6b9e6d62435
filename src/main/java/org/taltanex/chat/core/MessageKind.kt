/*
 * Classifies each Message through its kind field; SYSTEM messages describe membership changes in
 * Message.system.
 */
package org.taltanex.chat.core

enum class MessageKind {
    TEXT, TIMER_CHANGED, SYSTEM;

    companion object
}
