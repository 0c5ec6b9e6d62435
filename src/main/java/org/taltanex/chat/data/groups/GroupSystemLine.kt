/*
 * Models the system notices of a group as a closed set of immutable records. Most variants name
 * the acting account as a string, and some also hold the affected accounts or the new value.
 */
package org.taltanex.chat.data.groups

/**
 * Sealed, so an exhaustive when over these lines must cover every variant, and adding a variant
 * breaks such matches until they handle it.
 */
sealed interface GroupSystemLine {
    data class Created(val actor: String) : GroupSystemLine
    data class TitleChanged(val actor: String, val title: String) : GroupSystemLine
    data class Added(val actor: String, val accounts: List<String>) : GroupSystemLine
    data class Removed(val actor: String, val accounts: List<String>) : GroupSystemLine
    /**
     * Holds only the leaving account and no actor, unlike Removed.
     */
    data class Left(val account: String) : GroupSystemLine
    data class RoleChanged(val actor: String, val account: String, val admin: Boolean) : GroupSystemLine
    /**
     * seconds is unsigned, so a negative timer cannot be represented.
     */
    data class TimerChanged(val actor: String, val seconds: UInt) : GroupSystemLine
    data class PhotoChanged(val actor: String) : GroupSystemLine
    data class DescriptionChanged(val actor: String) : GroupSystemLine
    data class SettingsChanged(val actor: String) : GroupSystemLine
    data class DevicesChanged(val account: String) : GroupSystemLine
    /**
     * Records only the destination, with no actor.
     */
    data class Moved(val to: String) : GroupSystemLine
    /** The local user was removed from the group by [actor]. */
    data class YouWereRemoved(val actor: String) : GroupSystemLine
}
