package org.taltanex.chat.data.groups

/**
 * A persistent group lifecycle block. Unlike a transient send hold, neither issue
 * resolves itself.
 */
enum class GroupIssue {
    /** No block. */
    None,
    /** A bad membership commit. */
    BadCommit,
    /** Inactive too long to auto-repair. */
    AwayTooLong,
}
