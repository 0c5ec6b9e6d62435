package org.taltanex.chat.ui.groups

/** A person shown in a group's screens. */
data class GroupPerson(val name: String, val avatarPath: String?)
