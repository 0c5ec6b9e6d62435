/*
 * Defines exactly two group roles, Member and Admin, with no other values.
 */
package org.taltanex.chat.data.groups

enum class GroupRole { Member, Admin }
