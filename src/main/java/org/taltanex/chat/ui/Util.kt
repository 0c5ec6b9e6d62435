/*
 * UI helpers: the application's shared core, hex conversion of bytes, and conversation labels in
 * which the subtitle shows @name only when the title uses the display name.
 */
package org.taltanex.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.data.Core

/** Convenience access to the shared [Core] from any composable. */
@Composable
fun core(): Core = (LocalContext.current.applicationContext as IceChatApp).core

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun String.unhex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * With neither name set, peer bytes ab cd ef … give "Unknown · abcdef".
 */
fun Conversation.title(): String = displayName ?: name?.let { "@$it" } ?: ("Unknown · ${peer.hex().take(6)}")

fun Conversation.subtitle(): String? =
    if (displayName != null) name?.let { "@$it" } else null
