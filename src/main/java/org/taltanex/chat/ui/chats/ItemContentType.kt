package org.taltanex.chat.ui.chats

/**
 * Maps a list index to the content type of the item at that index.
 */
private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKey: an out-of-range i throws before contentType runs.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
