package org.taltanex.chat.ui.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.taltanex.chat.data.devices.DeviceItem
import org.taltanex.chat.data.devices.DevicesRepository
import org.taltanex.chat.data.devices.HistoryChoice
import org.taltanex.chat.data.devices.HistoryProgress

/**
 * A plain ViewModel for the devices screen.
 */
class DevicesViewModel(
    private val repo: DevicesRepository,
    private val errorText: (Throwable) -> String = { it.message ?: "Something went wrong." },
) {
    private val _state = MutableStateFlow(DevicesState())
    val state: StateFlow<DevicesState> = _state

    /** Link-flow choice + the latest estimate for it. */
    private val _link = MutableStateFlow(LinkChoiceState())
    val link: StateFlow<LinkChoiceState> = _link

    /** This account's history handoff progress. */
    val history: StateFlow<HistoryProgress?> get() = repo.history

    suspend fun load() {
        // Each call is caught on its own, so a failed fetch keeps the previous list or allowance
        // instead of blanking it.
        val devices = runCatching { repo.devices() }
        val allowance = runCatching { repo.allowance() }
        // Only a devices failure sets the error; an allowance failure is silent. Loading ends
        // either way.
        _state.update { s ->
            s.copy(
                loading = false,
                devices = devices.getOrNull()?.sortedWith(
                    compareByDescending<DeviceItem> { it.thisDevice }.thenBy { it.deviceNo },
                ) ?: s.devices,
                allowance = allowance.getOrNull() ?: s.allowance,
                error = devices.exceptionOrNull()?.let(errorText),
            )
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    /** Run a mutation; on success reloads. Surfaces any error. */
    private suspend fun run(block: suspend () -> Unit): Boolean {
        // Clears any old error first, so a failure shown afterwards belongs to this mutation.
        _state.update { it.copy(busy = true, error = null) }
        val r = runCatching { block() }
        _state.update { it.copy(busy = false, error = r.exceptionOrNull()?.let(errorText)) }
        // The reload can replace this call's cleared error with a devices fetch error.
        if (r.isSuccess) load()
        return r.isSuccess
    }

    /** Rejects empty names and names over 64 characters without calling the repository. */
    suspend fun rename(name: String): Boolean {
        // The limit applies to the trimmed name, so "  Phone  " is stored as "Phone".
        val n = name.trim()
        if (n.isEmpty() || n.length > 64) {
            _state.update { it.copy(error = "Give this device a name (up to 64 characters).") }
            return false
        }
        return run { repo.renameThisDevice(n) }
    }

    /** Unlinks this device — refused when it's the last phone. */
    suspend fun unlinkThisDevice(): Boolean {
        // This uses lastPhone from the last load, so it can be stale until the next reload.
        if (_state.value.lastPhone) {
            _state.update {
                it.copy(
                    error = "This is your last phone. Link another phone first, " +
                        "or delete your account.",
                )
            }
            return false
        }
        return run { repo.unlinkThisDevice() }
    }

    /** Remove a device. This device goes through unlinkThisDevice(). */
    suspend fun remove(d: DeviceItem): Boolean {
        // This device is checked before canManage, so unlinking it is not gated by canManage.
        if (d.thisDevice) return unlinkThisDevice()
        if (!_state.value.canManage) {
            _state.update { it.copy(error = "Only a phone or tablet can remove devices.") }
            return false
        }
        return run { repo.removeDevice(d.deviceNo) }
    }

    /** Reset the link-flow choice to its defaults. */
    fun resetLink() {
        _link.value = LinkChoiceState()
    }

    /** Choose the history window; clearing it also drops the estimate. */
    suspend fun chooseDays(days: Int?) {
        // A new window keeps the old estimate until refreshEstimate replaces it.
        _link.update { it.copy(days = days, estimate = if (days == null) null else it.estimate) }
        refreshEstimate()
    }

    suspend fun setIncludeMedia(on: Boolean) {
        _link.update { it.copy(includeMedia = on) }
        refreshEstimate()
    }

    /** Fetch the size estimate for the current link choice, if there is one. */
    suspend fun refreshEstimate() {
        val c = _link.value.choice ?: return
        // A failed estimate clears the shown estimate rather than raising an error.
        val e = runCatching { repo.estimate(c) }.getOrNull()
        // The choice may change while the estimate call is suspended, so a reply is applied only
        // if its choice still matches the current one.
        _link.update { if (it.choice == c) it.copy(estimate = e) else it } // ignore stale replies
    }

    /** Redeem a scanned/pasted link code with the current history choice,
     *  then reload. Returns the repository's result. */
    suspend fun link(qr: String): Int {
        // Not wrapped in runCatching, so a failure here reaches the caller and skips the reload.
        val result = repo.link(qr, _link.value.choice)
        load()
        return result
    }

    // Uses HistoryChoice.Default, not the link-flow choice.
    suspend fun sendHistory(d: DeviceItem): Boolean =
        run { repo.sendHistory(d.deviceNo, HistoryChoice.Default) }

    /** Cancel the in-flight history handoff; returns whether the call succeeded. */
    suspend fun cancelHistory(): Boolean = runCatching { repo.cancelHistory() }.isSuccess

    /** Dismiss the history progress (user dismissed it). */
    fun dismissHistory() = repo.dismissHistory()
}
