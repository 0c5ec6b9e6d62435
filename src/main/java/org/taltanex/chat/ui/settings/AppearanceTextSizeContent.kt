/*
 * Draws the text-size part of an appearance settings column: a slider over the fixed IceTextScales
 * list, a weight pill selector, and a chat-only toggle row. It reads current values from the three
 * State holders and routes every change to prefs instead of keeping local state. The slider works
 * in list indices, so values go index → scale on write and scale → index on read.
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
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceTextScales

internal class AppearanceTextSizeContent(
    private val prefs: AppearancePrefs,
    private val scale: State<Float>,
    private val weight: State<String>,
    private val chatOnly: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The thumb follows s only when s equals an IceTextScales entry exactly. Any other value
        // gives index -1, which is clamped to 0, so the thumb sits at the first stop.
        val s = scale.value
        // Label shows the scale as a whole percentage, e.g. 1.15 → "115 %".
        val pct = "${(s * 100).roundToInt()} %"
        // The slider moves over indices into iceTextScales, not over the scale values themselves.
        val sliderValue = IceTextScales.indexOf(s).coerceAtLeast(0).toFloat()
        // Keyed on prefs so the slider gets the same callback across recompositions while prefs is
        // unchanged.
        val onScale = remember(prefs) {
            { v: Float ->
                val idx = v.roundToInt().coerceIn(0, IceTextScales.size - 1)
                prefs.setTextScale(IceTextScales[idx])
            }
        }

        // With N scales the range is 0..N-1 and steps N-2 gives one stop per index, e.g. 5 scales
        // → stops 0, 1, 2, 3, 4.
        LabeledSlider(
            label = "Text size",
            value = pct,
            sliderValue = sliderValue,
            onValueChange = onScale,
            valueRange = 0f..((IceTextScales.size - 1).toFloat()),
            steps = IceTextScales.size - 2,
            leading = { Text("A", fontSize = 12.sp) },
            trailing = { Text("A", fontSize = 20.sp) },
        )

        RowDivider()

        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text("Weight", color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
            // The setter object is remembered per prefs, so PillSelect receives a stable onChange.
            val onSelectWeight = remember(prefs) { FontWeightSetter(prefs) }
            PillSelect(
                options = WEIGHT_OPTIONS,
                value = weight.value,
                onChange = onSelectWeight,
                size = PillSize.Sm,
            )
        }

        RowDivider()
        // The toggle is built from prefs and chatOnly and invoked right away inside the trailing
        // slot.
        SettingsRow(
            label = "Chat text only",
            hint = "Size and weight change only messages and the composer",
            trailing = { ChatOnlyToggle(prefs, chatOnly)() },
        )
    }
}
