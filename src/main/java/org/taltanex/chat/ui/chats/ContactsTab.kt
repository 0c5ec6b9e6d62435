package org.taltanex.chat.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.EmptyState
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.VerifiedBadge
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.theme.Ice

/**
 * The Contacts tab: the people you chat with, with search and the add-contact modal. A row opens
 * the contact's profile; its message button opens the chat.
 */
@Composable
fun ContactsTab(
    onOpenChat: (peer: ByteArray, name: String?) -> Unit,
    onOpenContact: (peer: ByteArray) -> Unit,
) {
    val core = core()
    val contacts = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val adding = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        contacts.value = loadContacts(this, core) ?: emptyList()
        core.events.collect(ContactsTabCollector(this, core, contacts))
    }

    val all = contacts.value
    val q = query.value.trim().removePrefix("@").lowercase()
    val shown = if (!searching.value || q.isEmpty()) all
        else all.filter { it.name.orEmpty().lowercase().contains(q) || it.displayName.orEmpty().lowercase().contains(q) }
    IceBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "header") { ContactsTabHeader(all, searching, query, adding).run { Content() } }
            if (all.isEmpty()) {
                item(key = "empty") {
                    EmptyState(
                        "No contacts yet.",
                        body = "Add someone by username.",
                        action = { ContactsTabAddButton(adding).Content() },
                    )
                }
            }
            items(shown, key = { it.peer.hex() }) { c ->
                ContactRow(c, onClick = ContactsTabOpenContact(onOpenContact, c), onChat = ContactsTabOpenChat(onOpenChat, c))
            }
        }
    }

    // Adding a contact finds them by username and opens the chat with them.
    UsernameLookupModal(
        open = adding.value,
        title = "Add contact",
        action = "Start chat",
        onClose = { adding.value = false },
        onFound = { peer, name ->
            adding.value = false
            onOpenChat(peer, name)
        },
    )
}

/** The accepted, unblocked conversations by name; null if the core call throws. */
internal suspend fun loadContacts(scope: CoroutineScope, core: Core): List<Conversation>? =
    runCatching {
        core.client.conversations().filter { it.accepted && !it.blocked }.sortedBy { it.shownName().lowercase() }
    }.getOrNull()

/** One contact: avatar, name with the verified mark, @username and a message button. */
@Composable
private fun ContactRow(c: Conversation, onClick: () -> Unit, onChat: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onClick, contentPadding = PaddingValues(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(name = c.shownName(), imagePath = c.avatarPath)
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(c.shownName(), color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (c.verified) VerifiedBadge()
                }
                c.handle()?.let { Text(it, color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1) }
            }
            RoundIconButton(IceIcons.chats, "Message ${c.shownName()}", onChat)
        }
    }
}
