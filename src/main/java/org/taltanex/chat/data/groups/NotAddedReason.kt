package org.taltanex.chat.data.groups

/**
 * Why a member was not added. By default only [NeedsUpdate] and [Failed]
 * are retried.
 */
enum class NotAddedReason { NeedsUpdate, Blocked, NotFound, Failed }
