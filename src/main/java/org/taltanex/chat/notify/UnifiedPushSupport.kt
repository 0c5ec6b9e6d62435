package org.taltanex.chat.notify

import android.content.Context
import org.unifiedpush.android.connector.UnifiedPush

/** UnifiedPush plumbing: which app provides push on this phone, and (re)registering our
 *  endpoint with it. */
object UnifiedPushSupport {

    private const val DEFAULT_INSTANCE = "default"

    /** Installed apps that can act as the push distributor, minus ourselves. */
    fun distributors(context: Context): List<String> =
        runCatching { UnifiedPush.getDistributors(context) }.getOrDefault(emptyList())
            .filterNot { it == context.packageName }

    /**
     * Falls back to the package name itself when the app can't be looked up, for example after it
     * was uninstalled.
     */
    fun label(context: Context, pkg: String): String =
        runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)

    /** The distributor actually carrying push: the one we last acknowledged, else the saved choice,
     *  as long as it is still installed. */
    fun current(context: Context): String? {
        val installed = distributors(context)
        val chosen = runCatching {
            UnifiedPush.getAckDistributor(context) ?: UnifiedPush.getSavedDistributor(context)
        }.getOrNull()
        // A saved or acknowledged distributor that has since been uninstalled counts as none. Our
        // own package is never returned because distributors() filters it out.
        return chosen?.takeIf { it in installed }
    }

    fun choose(context: Context, pkg: String) {
        // Failures are swallowed, so the choice may silently not stick.
        runCatching { UnifiedPush.saveDistributor(context, pkg) }
    }

    /** (Re)register our endpoint with the chosen distributor. */
    fun register(context: Context) {
        // Any exception from the connector goes to Push.onUnifiedPushFailed instead of
        // propagating.
        runCatching { UnifiedPush.register(context, DEFAULT_INSTANCE, "Frozen Chat") }
            .onFailure { Push.onUnifiedPushFailed(context) }
    }

    /** Tear down the UnifiedPush side if a distributor was saved. */
    fun stop(context: Context) {
        // With no saved distributor there is nothing to tear down, so neither call is made.
        if (runCatching { UnifiedPush.getSavedDistributor(context) }.getOrNull() == null) return
        runCatching { UnifiedPush.unregister(context, DEFAULT_INSTANCE) }
        runCatching { UnifiedPush.removeDistributor(context) }
    }
}
