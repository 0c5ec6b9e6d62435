package org.taltanex.chat.data.groups

/** Raised when an add would exceed the group's member cap. */
class GroupFullError(
    val cap: Int,
) : Exception("The group is full ($cap members).")
