package org.taltanex.chat.ui.chats

/**
 * Maps a list index to the key of the item at that index.
 */
private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must lie in 0 until items.size, otherwise items[i] throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
