/*
 * Turns device, allowance, tier and history-transfer values into fixed English wording for the
 * device screens. The functions are pure, except that lastActive reads the system clock when no
 * now is passed. Numbers are formatted with Locale.US, so separators do not change with the
 * phone's locale. limitReached builds on tierName, and estimate builds on size.
 */
package org.taltanex.chat.ui.settings

import java.util.Locale
import org.taltanex.chat.data.devices.DeviceAllowance
import org.taltanex.chat.data.devices.HistoryChoice
import org.taltanex.chat.data.devices.HistoryEstimate
import org.taltanex.chat.data.devices.HistoryProgress

/** Plain wording for the device screens. */
object DevicesText {

    /** Last activity for list display. */
    fun lastActive(at: Long?, now: Long = System.currentTimeMillis()): String {
        // Null, zero and negative timestamps all count as unknown.
        if (at == null || at <= 0L) return "Last active unknown"
        // This compares UTC calendar days of the epoch milliseconds, not elapsed time. For
        // example, 23:00 to 01:00 the next day gives 1, which reads "Active yesterday".
        val days = now / DAY - at / DAY
        return when {
            // Zero or negative also covers timestamps later than now.
            days <= 0 -> "Active today"
            days == 1L -> "Active yesterday"
            days < 30 -> "Active $days days ago"
            // A month is taken as 30 days and truncated, so 59 days reads "1 month" and 364 days
            // reads "12 months".
            days < 365 -> "Active ${days / 30} month" + (if (days / 30 == 1L) "" else "s") + " ago"
            else -> "Active over a year ago"
        }
    }

    /** Device allowance for the list. */
    fun allowance(a: DeviceAllowance): String =
        "${a.used} of ${a.max} device${if (a.max == 1) "" else "s"}"

    /** Display name of the tier. */
    fun tierName(tier: String?): String = when (val t = tier?.lowercase()) {
        // The tier is lowercased first, so "PRO" becomes "Pro". Null, an empty string and any
        // casing of "free" give "Free".
        null, "", "free" -> "Free"
        else -> t.replaceFirstChar { it.uppercase() }
    }

    /** The limit warning. */
    fun limitReached(a: DeviceAllowance): String =
        "You've reached ${a.max} device${if (a.max == 1) "" else "s"} on ${tierName(a.tier)}. Remove one or upgrade."

    /** The transfer choice offered when linking. null days = none. */
    val historyOptions: List<Pair<Int?, String>> = listOf(
        30 to "Last 30 days",
        365 to "Last year",
        0 to "Everything",
        null to "Don't transfer",
    )

    /** Byte size in plain language. */
    fun size(bytes: Long): String = when {
        // Binary units are used, so 1,610,612,736 bytes reads "about 1.5 GB".
        bytes >= 1_073_741_824L -> String.format(Locale.US, "about %.1f GB", bytes / 1_073_741_824.0)
        // %.0f rounds, so 1,572,864 bytes reads "about 2 MB".
        bytes >= 1_048_576L -> String.format(Locale.US, "about %.0f MB", bytes / 1_048_576.0)
        // Anything from 1 to 1,048,575 bytes lands here. Zero or negative reads "nothing".
        bytes > 0L -> "under 1 MB"
        else -> "nothing"
    }

    /** The estimate shown when choosing. */
    fun estimate(e: HistoryEstimate, choice: HistoryChoice): String {
        // The %,d pattern gives 12345 as "12,345". Each plural check compares against 1L.
        val base = "About ${String.format(Locale.US, "%,d", e.messages)} message${if (e.messages == 1L) "" else "s"} in ${e.conversations} chat${if (e.conversations == 1L) "" else "s"}"
        // The media size is added only when the choice includes media.
        return if (choice.includeMedia) "$base, photos and files ${size(e.mediaBytes)}" else base
    }

    /** The live banner while transfer is running or ended. */
    fun banner(p: HistoryProgress): String = when {
        // An unfinished transfer always shows its percent, even when an error is set.
        !p.finished -> if (p.outgoing) "Sending history… ${p.percent} %" else "Transferring history… ${p.percent} %"
        // A finished transfer's error text is shown as given, in either direction.
        p.error != null -> "History transfer stopped: ${p.error}"
        else -> if (p.outgoing) "History sent (${p.messages} messages)" else "History transferred (${p.messages} messages)"
    }

    const val UNLINK_SELF = "This device will be signed out and its chats deleted from it. Your other devices keep everything."
    /**
     * Matches the case that DevicesState.lastPhone detects.
     */
    const val LAST_PHONE = "This is your last phone. Link another phone first, or delete your account."

    /** Confirmation text when removing a device. */
    fun removeConfirm(name: String): String =
        "Remove $name? It will be signed out and lose access to all chats and groups."

    /**
     * 86,400,000 ms.
     */
    private const val DAY = 24L * 60 * 60 * 1000L
}
