package org.taltanex.chat.core

/** A group's state on this device. */
enum class GroupState {
    /**
     * Entry order fixes each ordinal and compareTo; reordering changes both.
     */
    ACTIVE,
    LEFT,
    REMOVED,
    BROKEN,
    ;

    companion object
}
