package org.taltanex.chat.ui.groups

internal object InviteText {
    const val TOGGLE_HINT =
        "Anyone with the link can ask to join. An admin approves every request."
    const val APPROVE_HINT =
        "Always on: an admin approves everyone who asks to join."
    const val NO_REQUESTS = "No requests right now."
    const val PRIVACY =
        "The link's key never reaches Frozen Chat servers. They only see an encrypted preview."
    const val GONE = "This link no longer works"
    const val GONE_HINT = "An admin reset the link or turned it off. Ask them for a new one."

    /** "On · 2 requests" - the row, at a glance. */
    fun infoRow(on: Boolean, requests: Int): String = when {
        // Off wins whatever the request count is. A zero count shows just "On", with no "0
        // requests".
        !on -> "Off"
        requests == 0 -> "On"
        requests == 1 -> "On · 1 request"
        else -> "On · $requests requests"
    }

    /** "Requests to join · 3". */
    fun requests(n: Int): String = "Requests to join · $n"

    /** The member count, worded as in [GroupText]. */
    fun members(n: Int): String = GroupText.members(n)

    /** The wait screen after asking to join. */
    fun sent(title: String): String =
        "An admin of “$title” will see your name and photo. You'll join when they approve."

    /** The text shared along with the link. */
    fun shareText(title: String, url: String): String =
        "Join “$title” on Frozen Chat: $url"
}
