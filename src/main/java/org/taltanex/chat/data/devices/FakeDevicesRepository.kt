/*
 * Serves DevicesRepository calls from an in-memory device list, while public fields record what
 * callers did. Every suspend call first runs check(), so a queued failWith is thrown once and then
 * cleared. Each mutation ends in changed(), which re-derives canRemove on every device and emits
 * on changes. Transfer state is a single StateFlow snapshot that link, sendHistory, cancelHistory
 * and dismissHistory overwrite directly.
 */
package org.taltanex.chat.data.devices

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-memory [DevicesRepository]; every mutation emits on [changes].
 *  [unlinked] records that self-unlink was invoked. [failWith] makes the
 *  next call throw. */
class FakeDevicesRepository(
    devices: List<DeviceItem> = SampleDevices.list,
    var max: Int = 3,
    var tier: String = "free",
) : DevicesRepository {
    var failWith: Throwable? = null
    var unlinked = false
    /** Every (qr, history) pair [link] accepted, in order. */
    val linked = mutableListOf<Pair<String, HistoryChoice?>>()

    /**
     * tryEmit in changed() never suspends; the buffer holds up to 16 pending notifications for
     * slow collectors.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    override val changes: Flow<Unit> = _changes
    private val _history = MutableStateFlow<HistoryProgress?>(null)
    override val history: StateFlow<HistoryProgress?> = _history
    /** Sets the current transfer snapshot directly. */
    fun setHistory(p: HistoryProgress?) { _history.value = p }

    val list = devices.toMutableList()

    /** Every (deviceNo, choice) [sendHistory] accepted, in order. */
    val sent = mutableListOf<Pair<Int, HistoryChoice>>()

    /**
     * Runs after list is initialized, so canRemove from the start list is recomputed rather than
     * trusted.
     */
    init { changed() }

    private fun check() { failWith?.let { failWith = null; throw it } }

    /** Recomputes canRemove after any mutation and notifies [changes]. */
    private fun changed() {
        // Example with the sample list: only device 1 holds the key, so phones is 1 and iAmPhone
        // is true. Device 1 gets false (!true || 1 > 1), and device 2 gets true.
        val phones = list.count { it.holdsAccountKey }
        val iAmPhone = list.any { it.thisDevice && it.holdsAccountKey }
        for (i in list.indices) {
            val d = list[i]
            list[i] = d.copy(
                canRemove = if (d.thisDevice) !d.holdsAccountKey || phones > 1
                            else iAmPhone,
            )
        }
        _changes.tryEmit(Unit)
    }

    override suspend fun devices(): List<DeviceItem> {
        check(); return list.toList()
    }

    override suspend fun allowance(): DeviceAllowance {
        // canLink is size below max; the sample gives 2 < 3, so true.
        check(); return DeviceAllowance(list.size, max, list.size < max, tier)
    }

    override suspend fun renameThisDevice(name: String) {
        check()
        // Length is checked before trimming, so surrounding spaces count toward the 64 limit.
        require(name.length <= 64) { "name" }
        for (i in list.indices) {
            if (list[i].thisDevice) list[i] = list[i].copy(name = name.trim())
        }
        changed()
    }

    override suspend fun link(qr: String, history: HistoryChoice?): Int {
        check()
        // Thrown before recording, so rejected links never appear in linked.
        if (list.size >= max) throw IllegalStateException("device_limit")
        linked.add(qr to history)
        // With devices 1 and 2 the new number is 3; an empty list yields 1.
        val no = (list.maxOfOrNull { it.deviceNo } ?: 0) + 1
        list.add(
            DeviceItem(
                no, "android", "New phone", holdsAccountKey = true,
                lastActiveAt = System.currentTimeMillis(),
            ),
        )
        changed()
        if (history != null) {
            _history.value = HistoryProgress(outgoing = true, done = 0, total = 100)
        }
        return no
    }

    override suspend fun estimate(choice: HistoryChoice): HistoryEstimate {
        check()
        // Zero days is estimated as 365. For 30 days this gives 1,200 messages and 1.2 billion
        // media bytes.
        val days = if (choice.days == 0) 365 else choice.days
        return HistoryEstimate(
            conversations = 12, messages = days * 40L,
            mediaBytes = if (choice.includeMedia) days * 40_000_000L else 0,
        )
    }

    override suspend fun sendHistory(deviceNo: Int, choice: HistoryChoice) {
        check(); sent.add(deviceNo to choice)
        _history.value = HistoryProgress(outgoing = true, done = 0, total = 100)
    }

    override suspend fun cancelHistory() {
        check()
        // If there is no snapshot, it stays null.
        _history.value = _history.value?.copy(finished = true, error = "Cancelled")
    }

    override fun dismissHistory() { _history.value = null }

    override suspend fun unlinkThisDevice() {
        check()
        // first throws NoSuchElementException when no device is marked thisDevice.
        val me = list.first { it.thisDevice }
        if (!me.canRemove) throw IllegalStateException("This is your last phone.")
        unlinked = true; list.remove(me); changed()
    }

    override suspend fun removeDevice(deviceNo: Int) {
        check()
        val d = list.first { it.deviceNo == deviceNo }
        if (d.thisDevice || !d.canRemove) throw IllegalStateException("Can't remove that device from here.")
        list.remove(d); changed()
    }
}
