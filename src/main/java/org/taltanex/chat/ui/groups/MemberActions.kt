/*
 * Bundles four booleans, one per member action, compared by value.
 */
package org.taltanex.chat.ui.groups

data class MemberActions(
    val message: Boolean,
    val makeAdmin: Boolean,
    val removeAdmin: Boolean,
    val remove: Boolean,
)
