package org.taltanex.chat.data.groups

/**
 * The group caps. Kept here (not inlined in the UI) because the sender-side add guard
 * needs the same values.
 */
object GroupLimits {
    /**
     * Same value as FREE_MEMBERS but a separate constant, so changing one leaves the other
     * unchanged.
     */
    const val SMALL_GROUP = 100
    const val TITLE_MAX = 64
    const val DESCRIPTION_MAX = 512
    /** Free member cap. */
    const val FREE_MEMBERS = 100
    /** Paid member cap. */
    const val PAID_MEMBERS = 1000

    /** The member cap for a creator's tier: [FREE_MEMBERS] for a missing, empty or free tier, else [PAID_MEMBERS]. */
    fun capForTier(tier: String?): Int =
        if ((tier?.lowercase() ?: "").let { it == "" || it == "free" }) FREE_MEMBERS else PAID_MEMBERS
}
