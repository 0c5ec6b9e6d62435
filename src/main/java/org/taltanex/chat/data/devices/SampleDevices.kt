package org.taltanex.chat.data.devices

/** Sample devices for the fake repository. */
internal object SampleDevices {
    /**
     * Milliseconds per day.
     */
    private const val DAY = 86_400_000L
    // Start of the current UTC day.
    private val today = (System.currentTimeMillis() / DAY) * DAY

    /**
     * Built once, on first use of this object. Device 1 is this phone and holds the account key.
     */
    val list = listOf(
        DeviceItem(1, "android", "Pixel 9", true, true, today),
        DeviceItem(2, "web", "Work laptop — Chrome", false, lastActiveAt = today - 3 * DAY),
    )
}
