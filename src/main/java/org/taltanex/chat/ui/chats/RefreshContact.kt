package org.taltanex.chat.ui.chats

import androidx.compose.runtime.MutableState
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.data.Core

/** Reloads the contact for [peer] from the core into [contactState]. */
internal suspend fun refreshContact(
    core: Core,
    peer: ByteArray,
    contactState: MutableState<Conversation?>,
) = refresh(core, peer, contactState)
