/*
 * Scrolls to and highlights the original of a message's quote by handing the conversation rows,
 * list state, highlight state and quoted target id to conversationScreenShowOriginal.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.core.Message

internal class ShowQuotedOriginalAction(
    private val message: Message,
    private val rows: List<ConvRow>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val highlight: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        // A message without a quote passes null as the target id.
        val quote = message.quote
        conversationScreenShowOriginal(rows, context, scope, listState, highlight, quote?.targetId)
    }
}
