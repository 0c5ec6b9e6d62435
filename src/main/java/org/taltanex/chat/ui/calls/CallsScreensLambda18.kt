/*
 * Wraps a call to conversationMenuItem as a Compose function of composer and change flags,
 * capturing the other nine arguments when constructed.
 */
package org.taltanex.chat.ui.calls

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

internal class CallsScreensLambda18(
    private val text: String,
    private val flag: Boolean,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val detail: String,
    private val enabled: Boolean,
    private val key: String,
    private val count: Int,
    private val mode: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Passes the composer and changed flags through untouched, after the captured values in
        // constructor order.
        conversationMenuItem(text, flag, onClick, onLongClick, detail, enabled, key, count, mode, composer, changed)
    }
}
