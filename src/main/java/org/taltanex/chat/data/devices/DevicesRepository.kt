package org.taltanex.chat.data.devices

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The account's devices, linking and history transfer, as the device screens use them. */
interface DevicesRepository {
    /** Emits when the account's device list changed. */
    val changes: Flow<Unit>
    /** The history transfer in flight or just finished; null when there is none. */
    val history: StateFlow<HistoryProgress?>

    suspend fun devices(): List<DeviceItem>
    suspend fun allowance(): DeviceAllowance
    suspend fun renameThisDevice(name: String)
    suspend fun unlinkThisDevice()
    suspend fun removeDevice(deviceNo: Int)
    /** Links the device whose link code is [qr]; returns its device number. */
    suspend fun link(qr: String, history: HistoryChoice?): Int
    suspend fun estimate(choice: HistoryChoice): HistoryEstimate
    suspend fun sendHistory(deviceNo: Int, choice: HistoryChoice)
    suspend fun cancelHistory()
    fun dismissHistory()
}
