/*
 * Lists group members as readers, each with a Long readAt time, alongside the values of and
 * available.
 */
package org.taltanex.chat.data.groups

data class GroupReadBy(val readers: List<Reader>, val of: Int, val available: Boolean) {
  data class Reader(val member: GroupMember, val readAt: Long)
}
