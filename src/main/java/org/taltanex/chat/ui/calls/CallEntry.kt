/*
 * Pairs a call log entry with the name and optional photo shown for it.
 */
package org.taltanex.chat.ui.calls

import org.taltanex.chat.core.CallLogEntry

internal data class CallEntry(
    val log: CallLogEntry,
    val name: String,
    val photo: String?
)
