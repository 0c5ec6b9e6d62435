/*
 * Stacks four OngoingCallBar previews in a Column with no-op callbacks, covering the Connected,
 * muted video, Calling and Ended phases.
 */
package org.taltanex.chat.ui.calls

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import org.taltanex.chat.call.CallPhase

@androidx.compose.ui.tooling.preview.Preview
@Composable
private fun CallBarPreviewContent() {
    Column {
        OngoingCallBar(
            call = previewCall(CallPhase.Connected),
            onOpen = {}, onToggleMute = {}, onHangup = {},
            nowMs = 222_000L,
        )
        // 3_725_000 is 3725 seconds, over an hour, against 222 seconds for the first bar.
        OngoingCallBar(
            call = previewCall(CallPhase.Connected, muted = true, video = true),
            onOpen = {}, onToggleMute = {}, onHangup = {},
            nowMs = 3_725_000L,
        )
        OngoingCallBar(
            call = previewCall(CallPhase.Calling),
            onOpen = {}, onToggleMute = {}, onHangup = {},
            nowMs = 0L,
        )
        // copy replaces endReason on the previewCall result so the ended bar gets a reason text.
        OngoingCallBar(
            call = previewCall(CallPhase.Ended).copy(endReason = "Call ended"),
            onOpen = {}, onToggleMute = {}, onHangup = {},
            nowMs = 0L,
        )
    }
}
