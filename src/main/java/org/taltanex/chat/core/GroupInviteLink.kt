/*
 * Mutable value holder pairing two string forms of one group invite link.
 */
package org.taltanex.chat.core

public data class GroupInviteLink(
    var url: String,
    var webUrl: String
) {
    public companion object
}
