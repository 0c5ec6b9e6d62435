package org.taltanex.chat

/** Joins the screen security setting, the lock state and the secure-screen holds; the values are dropped, each change only triggers a re-check. */
internal class SecureFlagCombiner : suspend (Boolean, Boolean, Int) -> Unit {
    /**
     * Body stays empty: combine still emits Unit after each upstream change.
     */
    override suspend fun invoke(screenSecurity: Boolean, locked: Boolean, holds: Int) {
    }
}
