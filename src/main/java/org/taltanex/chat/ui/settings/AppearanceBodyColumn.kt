/*
 * Builds the body of the bubble settings card: a pill selector for the bubble kind, a slider for
 * corner radius and a row holding the tail toggle, with dividers between them. Each control shows
 * a value read from the bubbles state. On change, it copies the current BubbleStyle with only one
 * field replaced and passes it to prefs.setBubbleStyle, so the other fields keep their values.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.PillSize
import org.taltanex.chat.ui.theme.BubbleStyle
import org.taltanex.chat.ui.theme.Ice

internal class AppearanceBodyColumn(
    private val prefs: AppearancePrefs,
    private val bubbles: State<BubbleStyle>,
) {
    // Content of the bubble settings card; the card's column scope is passed in.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                "Bubble style",
                color = Ice.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(12.dp))
            val options = BUBBLE_OPTIONS
            val kind = bubbles.value.kind
            // The lambda is cached per prefs and bubbles pair, so PillSelect gets the same lambda
            // across recompositions. It still reads bubbles.value when called, so each copy starts
            // from the latest style.
            val onKind = remember(prefs, bubbles) { { selected: String -> onKindChanged(prefs, bubbles, selected) } }
            PillSelect(options, kind, onKind, size = PillSize.Sm)
        }
        RowDivider()
        // Radius is a whole number of dp, so a radius of 12 is shown as "12 dp".
        val radiusText = bubbles.value.radius.toString() + " dp"
        val radius = bubbles.value.radius.toFloat()
        val onRadius = remember(prefs, bubbles) { { value: Float -> onRadiusChanged(prefs, bubbles, value) } }
        LabeledSlider(
            "Corner roundness",
            radiusText,
            radius,
            BubbleStyle.MIN_RADIUS.toFloat()..BubbleStyle.MAX_RADIUS.toFloat(),
            19,
            onValueChange = onRadius,
        )
        RowDivider()
        SettingsRow(
            "Bubble tail",
            "The small corner on the sender's side",
        ) {
            BubbleTailToggle(prefs, bubbles)()
        }
    }

    private fun onKindChanged(prefs: AppearancePrefs, bubbles: State<BubbleStyle>, kind: String) {
        prefs.setBubbleStyle(bubbles.value.copy(kind = kind))
    }

    private fun onRadiusChanged(prefs: AppearancePrefs, bubbles: State<BubbleStyle>, radius: Float) {
        // The slider reports a Float, which is rounded to the nearest whole dp before saving, so
        // 11.6 is stored as 12.
        prefs.setBubbleStyle(bubbles.value.copy(radius = radius.roundToInt()))
    }
}
