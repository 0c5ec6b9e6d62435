/*
 * Adapts the Core client and event stream to DevicesRepository: device, allowance and linking
 * calls pass through to core.client with number conversions, while history-transfer progress lives
 * in one MutableStateFlow. That flow gets a zero "running" state after link with a history choice
 * or sendHistory returns, is updated by onEvent, is marked finished on cancel and is cleared by
 * dismissHistory. Nothing in this class feeds core.events into onEvent, and changes only turns
 * DevicesChanged events into Unit.
 */
package org.taltanex.chat.data.devices

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import org.taltanex.chat.core.HistoryTransfer
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.IceException
import org.taltanex.chat.data.Core

class CoreDevicesRepository(private val core: Core) : DevicesRepository {
    /**
     * A getter, so each use reads core.client again instead of keeping the value from
     * construction.
     */
    private val client get() = core.client

    override val changes: Flow<Unit> = core.events
        .filterIsInstance<IceEvent.DevicesChanged>()
        .map { }

    // Fortschritt der History-Übertragung. Initial null = kein Lauf.
    private val _history = MutableStateFlow<HistoryProgress?>(null)
    override val history: StateFlow<HistoryProgress?> = _history

    // Übernimmt History*-Events in den Fortschrittszustand.
    fun onEvent(e: IceEvent) {
        when (e) {
            is IceEvent.HistoryProgress -> _history.value = HistoryProgress(
                outgoing = e.outgoing, done = e.done.toLong(), total = e.total.toLong(),
            )
            is IceEvent.HistoryFinished -> _history.value = HistoryProgress(
                outgoing = e.outgoing, done = 1L, total = 1L,
                finished = true, messages = e.messages.toLong(), error = e.error,
            )
            else -> {}
        }
    }

    fun expectIncoming() {
        // Einen neutralen „läuft"-Zustand halten. Ein bereits laufender Fortschritt bleibt unberührt.
        if (_history.value == null) _history.value = HistoryProgress(false, 0, 0)
    }

    override suspend fun devices(): List<DeviceItem> =
        client.devices().map {
            DeviceItem(it.deviceNo.toInt(), it.platform, it.name, it.holdsAik, it.thisDevice,
                it.lastActiveAt?.toLong(), it.canRemove)
        }

    override suspend fun allowance(): DeviceAllowance {
        val a = client.deviceAllowance()
        // A failed license lookup only leaves tier null; the allowance is still returned.
        val tier = runCatching { client.license().tier }.getOrNull()
        return DeviceAllowance(a.used.toInt(), a.max.toInt(), a.canLink, tier)
    }

    override suspend fun renameThisDevice(name: String) = client.renameThisDevice(name)
    override suspend fun unlinkThisDevice() = client.unlinkThisDevice()
    /**
     * toUShort keeps the low 16 bits, so 70000 would become 4464.
     */
    override suspend fun removeDevice(deviceNo: Int) = client.removeDevice(deviceNo.toUShort())

    override suspend fun link(qr: String, history: HistoryChoice?): Int {
        val no = client.linkDeviceWith(qr, history?.toCore()).toInt()
        // Set only after linkDeviceWith returns, so a throwing link leaves the state unchanged.
        if (history != null) _history.value = HistoryProgress(true, 0, 0)
        return no
    }

    override suspend fun estimate(choice: HistoryChoice): HistoryEstimate =
        client.estimateHistory(choice.toCore()).let { HistoryEstimate(it.conversations.toLong(), it.messages.toLong(), it.mediaBytes.toLong()) }

    override suspend fun sendHistory(deviceNo: Int, choice: HistoryChoice) {
        client.sendHistory(deviceNo.toUShort(), choice.toCore())
        _history.value = HistoryProgress(true, 0, 0)
    }

    override suspend fun cancelHistory() {
        // Only NotFound is absorbed; any other exception propagates before the state is changed.
        try { client.cancelHistory() } catch (_: IceException.NotFound) { /* schon fertig */ }
        // Laufenden Zustand als abgebrochen markieren.
        _history.value = _history.value?.copy(finished = true, error = "Cancelled")
    }

    override fun dismissHistory() { _history.value = null }

    private fun HistoryChoice.toCore() =
        HistoryTransfer(days.toUInt(), includeMedia)
}
