package org.taltanex.chat.ui.theme

import androidx.compose.runtime.Composable

/** App theme entry point; delegates to IceChatTheme. */
@Composable
fun IceTheme(content: @Composable () -> Unit) = IceChatTheme(content)
