package org.taltanex.chat.data.devices

/** What to transfer/import: the last [days] days of history and whether
 * media comes along. The default is 30 days, text only. */
data class HistoryChoice(val days: Int = 30, val includeMedia: Boolean = false) {
    /**
     * Same as HistoryChoice(): 30 days, text only.
     */
    companion object { val Default = HistoryChoice() }
}
