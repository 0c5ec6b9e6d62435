package org.taltanex.chat.core

/** This device's own profile: its name and avatar path. */
data class MyProfile(
    var name: String?,
    var avatarPath: String?,
) {
    /**
     * Left empty so helpers can be added as MyProfile.Companion extensions.
     */
    companion object
}
