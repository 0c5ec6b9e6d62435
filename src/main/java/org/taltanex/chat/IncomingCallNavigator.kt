package org.taltanex.chat

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs on each showIncoming signal. Single-top keeps one incoming screen on top.
 */
internal class IncomingCallNavigator(private val nav: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Just open the incoming-call screen; it does NOT auto-accept.
        nav.navigate("call/incoming") { launchSingleTop = true }
    }
}
