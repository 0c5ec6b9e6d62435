package org.taltanex.chat.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.call.CallUi

/** Interrupts the recording whenever a call is present and not ended. */
internal class CallInterruptCollector(
    private val state: VoiceRecordState,
) : FlowCollector<CallUi?> {
    override suspend fun emit(value: CallUi?) {
        // A null value means no call, so the recording continues.
        val call = value ?: return
        if (call.phase != CallPhase.Ended) state.interrupt()
    }
}
