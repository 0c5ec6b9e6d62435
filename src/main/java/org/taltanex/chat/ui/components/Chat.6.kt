package org.taltanex.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// Stateful input bar: keeps the typed text and hands the trimmed message to onSend.
@Composable
fun Composer(
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onCamera: (() -> Unit)? = null,
    placeholder: String = "Encrypted message",
    disabled: Boolean = false,
) {
    // Saveable, so a draft survives configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    // Keyed on text, disabled and onSend, so the lambda never sends stale text or calls an
    // outdated callback.
    val trySend = remember(text, disabled, onSend) {
        {
            val v = text.trim()
            // Whitespace-only input sends nothing and stays in the field.
            if (v.isNotEmpty() && !disabled) {
                onSend(v)
                text = ""
            }
        }
    }
    Composer(
        text,
        { text = it },
        trySend,
        modifier,
        onAttach,
        onCamera,
        placeholder,
        disabled,
    )
}
