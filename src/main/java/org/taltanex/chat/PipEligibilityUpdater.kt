package org.taltanex.chat

/** Passes the current PiP eligibility on to the activity. */
internal class PipEligibilityUpdater(
    private val activity: MainActivity,
    private val pipEligible: Boolean,
) {
    /**
     * Passes the value fixed at construction, so a new eligibility needs a new instance.
     */
    fun run() {
        activity.setPipEligible(pipEligible)
    }
}
