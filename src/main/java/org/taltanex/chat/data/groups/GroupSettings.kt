/*
 * By default, Admins edit info and add members, All may send, and expireTimer is zero.
 */
package org.taltanex.chat.data.groups

data class GroupSettings(
  val editInfo: GroupAccess = GroupAccess.Admins,
  val addMembers: GroupAccess = GroupAccess.Admins,
  val send: GroupAccess = GroupAccess.All,
  val expireTimer: UInt = 0u,
)
