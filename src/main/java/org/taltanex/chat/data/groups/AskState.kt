package org.taltanex.chat.data.groups

/** App-side mirror of the core's [org.taltanex.chat.core.JoinRequestStatus]. */
enum class AskState { NotAsked, Pending, Approved, Declined, LinkGone, Joined }
