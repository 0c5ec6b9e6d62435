/*
 * Renders a toggle for the bubble tail flag. Flipping it copies the current BubbleStyle with only
 * tail changed and saves it through prefs.setBubbleStyle.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.theme.BubbleStyle

internal class BubbleTailToggle(
    private val prefs: AppearancePrefs,
    private val bubbles: State<BubbleStyle>,
) {
    @Composable
    operator fun invoke() {
        IceToggle(
            bubbles.value.tail,
            remember(prefs, bubbles) { { tail: Boolean -> onTailChanged(prefs, bubbles, tail) } },
            contentDescription = "Bubble tail",
        )
    }

    /**
     * Reads bubbles.value when toggled, so the copy keeps the kind and radius current at that
     * moment.
     */
    private fun onTailChanged(prefs: AppearancePrefs, bubbles: State<BubbleStyle>, tail: Boolean) {
        prefs.setBubbleStyle(bubbles.value.copy(tail = tail))
    }
}
