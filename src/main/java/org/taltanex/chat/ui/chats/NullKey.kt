package org.taltanex.chat.ui.chats

/**
 * Default per-item value for the list: null for every item.
 */
private object NullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument. Nothing? admits only null, so it fits any (Any?) -> Any? slot.
     */
    override operator fun invoke(p1: Any?): Nothing? = null
}
