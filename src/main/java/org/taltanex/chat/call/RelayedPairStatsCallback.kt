package org.taltanex.chat.call

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/** Reports whether the selected candidate pair is relayed, or null when there is no pair. */
internal class RelayedPairStatsCallback(
    private val cont: CancellableContinuation<in Boolean?>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        val stats = report.statsMap
        // Only the first transport entry is read; any further transports are ignored.
        val transport = stats.values.firstOrNull { it.type == "transport" }
        val selectedId = transport?.members?.get("selectedCandidatePairId") as? String
        // Fall back to the nominated+succeeded pair if the transport doesn't
        // name a known selected pair.
        val selected = (selectedId?.let { stats[it] })
            ?: stats.values.firstOrNull {
                it.type == "candidate-pair" &&
                    it.members["nominated"] == true &&
                    it.members["state"] == "succeeded"
            }
        // A pair counts as relayed if either end is a relay candidate; with no pair the result is
        // null.
        val relayed = selected?.let { pair ->
            val loc = stats[pair.members["localCandidateId"] as? String]
            val rem = stats[pair.members["remoteCandidateId"] as? String]
            loc?.members?.get("candidateType") == "relay" ||
                rem?.members?.get("candidateType") == "relay"
        }
        // If the waiter was already cancelled, the report is discarded.
        if (cont.isActive) cont.resume(relayed)
    }
}
