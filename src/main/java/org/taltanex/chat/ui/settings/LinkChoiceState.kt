package org.taltanex.chat.ui.settings

import org.taltanex.chat.data.devices.HistoryChoice
import org.taltanex.chat.data.devices.HistoryEstimate

/** Which history to send when linking, and its estimate. */
data class LinkChoiceState(
    /** null = none, 0 = all, otherwise days. */
    val days: Int? = 30,
    val includeMedia: Boolean = false,
    val estimate: HistoryEstimate? = null,
) {
    /**
     * Null days ("Don't transfer") gives no choice and drops includeMedia. 0 passes through as
     * "everything".
     */
    val choice: HistoryChoice?
        get() = days?.let { HistoryChoice(it, includeMedia) }
}
