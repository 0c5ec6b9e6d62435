/*
 * Shows a new account's recovery words on one onboarding step: a title, a card holding the words,
 * and a button that hands control back through onContinue. The grid measures its own width to
 * choose the word font size. It then lays the words out in rows of three, each word after its
 * 1-based position.
 */
package org.taltanex.chat.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.Title
import org.taltanex.chat.ui.theme.Ice

/** The 24 recovery words of the new account, to be written down before going on. */
@Composable
fun RecoveryWordsScreen(words: List<String>, onContinue: () -> Unit) {
    OnboardingStep(null) {
        // The count in this text comes from words.size, so it matches a list of any length.
        Title(
            "Your recovery key",
            "These ${words.size} words bring your account back on a new phone. Write them down in order " +
                "and keep them somewhere safe. Anyone with them can take over your account.",
        )
        Spacer(Modifier.height(24.dp))
        // Narrow side padding leaves the grid the 306dp its columns are made for on a 360dp phone.
        GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 3.dp, vertical = 16.dp)) {
            RecoveryWordsGrid(words)
        }
        Spacer(Modifier.height(24.dp))
        IceButton("I wrote them down", onClick = onContinue)
    }
}

@Composable
private fun RecoveryWordsGrid(words: List<String>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Narrow columns get a slightly smaller word font.
        val colWidth = (maxWidth - 24.dp) / 3
        // The 24dp taken off is the two 12dp gaps between the three columns. With 306dp available,
        // (306 − 24) / 3 = 94dp, which keeps 14sp. At 300dp the columns are 92dp and the font
        // drops to 13sp. Each column also holds the 20dp number and a 6dp gap.
        val size = if (colWidth < 94.dp) 13.sp else 14.sp
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            words.chunked(3).forEachIndexed { row, triple ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    for (col in 0..2) {
                        // The last chunk is short when the count isn't a multiple of three. Its
                        // missing cells still take their weight, so the columns stay aligned: 25
                        // words leave two empty cells in the ninth row.
                        val word = triple.getOrNull(col)
                        Row(
                            Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            if (word != null) {
                                // The position is row * 3 + col + 1, so row 2, column 1 shows 8.
                                // Baseline alignment lines the 10sp number up with the larger
                                // word.
                                Text(
                                    "${row * 3 + col + 1}",
                                    modifier = Modifier.width(20.dp).alignByBaseline(),
                                    color = Ice.dim,
                                    fontSize = 10.sp,
                                    textAlign = TextAlign.End,
                                    lineHeight = 15.sp,
                                )
                                // The word is kept to one unwrapped line, so a word wider than its
                                // column is clipped rather than broken.
                                Text(
                                    word,
                                    modifier = Modifier.alignByBaseline(),
                                    color = Ice.text,
                                    fontSize = size,
                                    fontFamily = FontFamily.Monospace,
                                    lineHeight = 20.sp,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
