/*
 * Lets a picked media item's discard be called later as one method.
 */
package org.taltanex.chat.ui.chats

internal class PickedMediaDiscarder(val item: PickedMedia) {
    fun discard() = item.discard()
}
