/*
 * Declares two fixed access choices, All and Admins, with no data or behavior.
 */
package org.taltanex.chat.data.groups

/**
 * Declaration order sets the ordinals, All 0 and Admins 1, so reordering changes them.
 */
enum class GroupAccess { All, Admins }
