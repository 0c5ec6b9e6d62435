package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.core.License
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.theme.Ice

// ---- Licence ------------------------------------------------------------------------------

// Dialog that takes a licence key, redeems it and reports the result.
@Composable
private fun RedeemModal(open: Boolean, onClose: () -> Unit, onRedeemed: (License) -> Unit) {
    // Returning before any remember call drops the key, error and result whenever the dialog
    // closes, so reopening always starts empty.
    if (!open) return
    val core = core()
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<License?>(null) }
    // Dismissing is ignored while a redeem is running, so the request is not cut off mid-way; the
    // Cancel button is disabled for the same reason.
    IceModal(
        open = true,
        title = "Redeem key",
        onClose = { if (!busy) onClose() },
    ) {
        // Copied to a local because a delegated state property cannot be smart-cast to non-null.
        val finished = done
        if (finished != null) {
            // The tier gets its first character upper-cased, and only the first ten characters of
            // validUntil are shown.
            Text(
                "Key redeemed. Your licence is now ${
                    finished.tier.replaceFirstChar { it.uppercase() }
                }${
                    finished.validUntil?.let { ", valid until ${it.take(10)}." }
                        ?: ", with no expiry."
                }",
            )
            Spacer(Modifier.height(16.dp))
            IceButton(label = "Done", onClick = onClose, size = IceButtonSize.Md)
        } else {
            Text(
                "Enter the licence key you received.",
                color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Typing clears the previous error.
            IceInput(
                value = key,
                onChange = { key = it; err = null },
                placeholder = "Paste or type your key",
                label = "Licence key",
                error = err,
                leadingIcon = IceIcons.Lock,
                enabled = !busy,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                IceButton(
                    label = "Cancel", modifier = Modifier.weight(1f),
                    variant = IceButtonKind.Ghost, enabled = !busy, size = IceButtonSize.Md, onClick = onClose,
                )
                // Enabled only for a non-blank key; the key is sent exactly as typed, untrimmed.
                IceButton(
                    label = "Redeem", modifier = Modifier.weight(1f),
                    enabled = !key.isBlank(), loading = busy, size = IceButtonSize.Md,
                    onClick = {
                        busy = true; err = null
                        scope.launch {
                            // Any thrown failure lands in onFailure; busy is cleared on both paths
                            // so the dialog can be used or closed again.
                            runCatching {
                                core.redeemLicense(key)
                            }.onSuccess {
                                busy = false
                                done = it
                                onRedeemed(it)
                            }.onFailure {
                                busy = false
                                err = it.message ?: "Invalid licence key"
                            }
                        }
                    },
                )
            }
        }
    }
}
