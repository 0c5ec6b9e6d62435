/*
 * Renders a toggle showing the chatOnly state. Each change goes straight to prefs.setScaleChatOnly
 * through a ScaleChatOnlySetter that is remembered per prefs instance.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.taltanex.chat.ui.components.IceToggle

internal class ChatOnlyToggle(
    private val prefs: AppearancePrefs,
    private val chatOnly: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        IceToggle(
            chatOnly.value,
            remember(prefs) { ScaleChatOnlySetter(prefs) },
            contentDescription = "Chat text only",
        )
    }
}
