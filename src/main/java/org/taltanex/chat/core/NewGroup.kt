/*
 * Holds the data for a new group: a title, optional description, photo path and settings, and
 * members as byte arrays.
 */
package org.taltanex.chat.core

data class NewGroup(
    var title: String,
    var description: String = "",
    var photoPath: String? = null,
    var settings: GroupSettings? = null,
    var members: List<ByteArray>,
) {
    companion object
}
