/*
 * Builds the Chats tab: on first composition it starts the core, loads conversations and groups
 * into remembered MutableState holders, then keeps them current by collecting core events into the
 * same holders. Each recomposition merges both lists into one sorted entry list, narrows it by the
 * normalized search query and renders direct and group rows whose clicks go to the caller's open
 * callbacks. The "New" menu and the username lookup modal share flags: picking "New chat" turns
 * newMenu off and adding on, and a found peer turns adding off before opening the chat. ChatRow
 * and UnreadBadge take plain values and hold no state of their own.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.components.Avatar
import org.taltanex.chat.ui.components.EmptyState
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.TierBadge
import org.taltanex.chat.ui.components.VerifiedBadge
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.groups.GroupRowItem
import org.taltanex.chat.ui.groups.groupRows
import org.taltanex.chat.ui.settings.HistoryBanner
import org.taltanex.chat.ui.theme.Ice

/**
 * The Chats tab: direct conversations and groups in one list, with search,
 * a "New" menu (new chat or new group) and the add-contact modal.
 */
@Composable
fun ChatsTab(
    onOpenChat: (peer: ByteArray, displayName: String?) -> Unit,
    onNewGroup: () -> Unit = {},
    onOpenGroup: (String) -> Unit = {},
) {
    val core = core()
    val newMenu = remember { mutableStateOf(false) }
    val history by core.devicesRepo.history.collectAsState()
    val scope = rememberCoroutineScope()
    // Null means the first load has not finished, which is distinct from an empty list, so nothing
    // but the banner is drawn until loading completes.
    val chats = remember { mutableStateOf<List<Conversation>?>(null) }
    // Kept as a holder rather than a plain value so the event collector can write new group lists
    // into it; groups below is only a delegated read.
    val groupsState = remember { mutableStateOf<List<GroupRowItem>>(emptyList()) }
    val groups by groupsState
    // Opens the username lookup modal; set from the "New" menu and handed to the empty-state
    // button.
    val adding = remember { mutableStateOf(false) }
    // One search over chats and groups together.
    val searching = remember { mutableStateOf(false) }
    // Raw text as typed; it is trimmed, stripped of one leading "@" and lowercased only when
    // filtering.
    val query = remember { mutableStateOf("") }
    // Keyed on Unit, so this runs once while the tab stays composed: the core is started before
    // either load, and the collect at the end suspends for the rest of the tab's life, so nothing
    // placed after it would run.
    LaunchedEffect(Unit) {
        core.start()
        // A failed load becomes an empty list, so the screen moves on to the empty state instead
        // of staying blank.
        chats.value = loadChats(this, core) ?: emptyList()
        // On failure the current groups value is kept, which on this first pass is still the
        // initial empty list.
        groupsState.value = loadGroups(this, core) ?: groups
        // Reload both lists on the core events that change them.
        core.events.collect(ChatsEventCollector(this, core, chats, groupsState))
    }

    val all = chats.value
    IceBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // While history is being imported, a banner shows its progress.
            history?.let {
                // Cancel runs in the remembered coroutine scope, so the launched cancelHistory
                // call is cancelled if the tab leaves composition.
                HistoryBanner(
                    it,
                    onCancel = { scope.launch { cancelHistory(core) } },
                    onDismiss = { core.devicesRepo.dismissHistory() },
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
                )
            }
            when {
                all == null -> Unit // still loading
                // The empty state needs both lists empty; one group alone is enough to show the
                // list. The header with search and "New" only exists in the list, so here the
                // empty-state action is the way to add a contact.
                all.isEmpty() && groups.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyState(
                            "No frozen conversations yet.",
                            body = "Add someone by username or scan their QR code.",
                            // Opens the same add-contact modal as "New".
                            action = { EmptyChatsStartButton(adding) },
                        )
                    }
                }
                else -> {
                    // One list, chats and groups together: pinned first, then newest.
                    val entries = mergeChats(all, groups)
                    // The merged list narrowed by the search row.
                    val q = query.value.trim().removePrefix("@").lowercase()
                    // Filtering applies only while search is open and the normalized query is
                    // non-blank; for example "  @Alice " becomes "alice". Closing search shows the
                    // full list even if text remains in the query.
                    val shown = if (!searching.value || q.isEmpty()) entries
                        else entries.filter { it.matches(q) }
                    // The header is the first lazy item, so it scrolls away with the rows instead
                    // of staying pinned.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item(key = "header") {
                            ChatsHeader(searching, query, newMenu)
                        }
                        // Rows are keyed by entry.key, so direct and group keys must be unique
                        // across both kinds; LazyColumn rejects duplicate keys.
                        items(
                            shown,
                            key = { it.key },
                        ) { entry ->
                            when (entry) {
                                is ChatEntry.Direct ->
                                    ChatRow(entry.c) { onOpenChat(entry.c.peer, entry.c.name) }
                                is ChatEntry.Group ->
                                    GroupRow(entry.g) { onOpenGroup(entry.g.id) }
                            }
                        }
                        // Search that matched nothing.
                        if (shown.isEmpty()) {
                            // Reaching this branch means entries is non-empty, so an empty shown
                            // list can only come from a search that filtered everything out.
                            item(key = "none") { NoMatches(query.value) }
                        }
                    }
                }
            }
        }
    }

    // "New" menu: new chat or new group.
    IceModal(
        open = newMenu.value,
        title = "New",
        onClose = { newMenu.value = false },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            MenuRow(
                IceIcons.chats,
                "New chat",
                "Find someone by username",
            ) {
                // The menu is closed before the lookup opens, so only one modal is visible at a
                // time.
                newMenu.value = false
                adding.value = true
            }
            MenuRow(
                IceIcons.group,
                "New group",
                "Up to 100 people on Free, 1000 on paid tiers",
            ) {
                // The menu is closed first, so it is not still open when the caller navigates to
                // group creation.
                newMenu.value = false
                onNewGroup()
            }
        }
    }

    // Adding a contact is a modal over the chat list; confirming opens the chat.
    UsernameLookupModal(
        open = adding.value,
        title = "New chat",
        action = "Start chat",
        onClose = { adding.value = false },
        onFound = { peer, name ->
            adding.value = false
            onOpenChat(peer, name)
        },
    )
}

/**
 * One conversation row: avatar, contact name with tier / verified / timer /
 * muted marks, last-message preview, time and unread count.
 */
@Composable
fun ChatRow(c: Conversation, selected: Boolean = false, onClick: () -> Unit) {
    // Status notices take precedence over the last-message preview.
    val (last, lastColor) = when {
        // Order sets precedence: a blocked contact whose safety number also changed shows
        // "Blocked", and status notices win over any message text.
        c.blocked -> "Blocked" to Ice.dim
        c.identityChanged -> "Safety number changed" to Ice.danger
        !c.accepted -> "Message request" to Ice.soft
        // The non-null assertion holds because the isNullOrBlank check just passed.
        !c.lastBody.isNullOrBlank() -> c.lastBody!! to Ice.dim
        // A message time with no text body is shown as an attachment rather than as "No messages
        // yet".
        c.lastAt != null -> "📎 Attachment" to Ice.dim
        else -> "No messages yet" to Ice.dim
    }
    // Glow follows selected, which defaults to false; the list in ChatsTab never passes it, so
    // only other callers can highlight a row.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        glow = selected,
        onClick = onClick,
        contentPadding = PaddingValues(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                name = c.shownName(),
                imagePath = c.avatarPath,
            )
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f lets a long name ellipsize while the badges and icons after it
                    // keep their space.
                    Text(
                        c.shownName(),
                        color = Ice.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    TierBadge(c.badge, size = 14.dp)
                    if (c.verified) VerifiedBadge()
                    // Any non-zero timer shows the icon; the unsigned comparison has no negative
                    // case.
                    if (c.expireTimer > 0u) {
                        IceIcon(IceIcons.timer, size = 12.dp, tint = Ice.dim, contentDescription = "Disappearing messages")
                    }
                    if (isMuted(c.mutedUntil)) {
                        IceIcon(IceIcons.muted, size = 12.dp, tint = Ice.dim, contentDescription = "Muted")
                    }
                }
                Text(
                    last,
                    color = lastColor,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A null lastAt yields an empty string, so the time slot stays in place and the
                // unread badge does not shift.
                Text(
                    c.lastAt?.let { listTime(it.toLong()) } ?: "",
                    color = Ice.dim,
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                )
                if (c.unread > 0u) {
                    UnreadBadge(c.unread)
                }
            }
        }
    }
}

/** Unread count capsule; counts above 99 show as "99+". */
@Composable
fun UnreadBadge(count: UInt) {
    // The minimum size makes a single digit a circle; the horizontal padding widens it into a
    // capsule for longer text such as "99+".
    Box(
        modifier = Modifier
            .defaultMinSize(18.dp, 18.dp)
            .iceGlow(CircleShape)
            .background(Ice.accent, CircleShape)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // For example 7 shows "7", 99 shows "99" and 100 shows "99+".
        Text(
            if (count > 99u) "99+" else count.toString(),
            color = Ice.onAccent,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Booleans sort false before true, so descending puts pinned entries first, then each part runs
 * newest first by at. For example an unpinned group at 500 comes after a pinned chat at 100.
 * sortedWith is stable, so on equal pinned and at values direct chats stay ahead of groups.
 */
fun mergeChats(direct: List<Conversation>, groups: List<GroupRowItem>): List<ChatEntry> =
    (direct.map { ChatEntry.Direct(it) } + groups.map { ChatEntry.Group(it) })
        // Pinned first; everything else newest first.
        .sortedWith(compareByDescending<ChatEntry> { it.pinned }.thenByDescending { it.at })

/** The conversation list from local cache; null if the core call throws. */
internal suspend fun loadChats(scope: CoroutineScope, core: Core): List<Conversation>? =
    runCatching { core.client.conversations() }.getOrNull()

/** The group list; null on error. */
internal suspend fun loadGroups(scope: CoroutineScope, core: Core): List<GroupRowItem>? =
    runCatching { core.groupRows() }.getOrNull()

/** Title with the search toggle and "new"; the search field shows while searching. */
@Composable
private fun ChatsHeader(searching: MutableState<Boolean>, query: MutableState<String>, newMenu: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The header actions receive the same search, query and menu holders, so toggling them
        // there drives the filter and the "New" modal here.
        TabHeader(title = "Chats", actions = { ChatsHeaderActions(searching, query, newMenu) })
        // The field exists only while searching; the query keeps its text when it is hidden.
        if (searching.value) {
            IceInput(value = query.value, onValueChange = { query.value = it }, placeholder = "Search chats", icon = IceIcons.search)
        }
    }
}

/** One group row: photo, title with the muted mark, last line (or the invitation), time and unread count. */
@Composable
private fun GroupRow(g: GroupRowItem, onClick: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onClick, contentPadding = PaddingValues(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(name = g.title, imagePath = g.avatarPath)
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(g.title, color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                    if (isMuted(g.mutedUntil)) IceIcon(IceIcons.muted, size = 12.dp, tint = Ice.dim, contentDescription = "Muted")
                }
                // The invitation label outranks everything; otherwise the last line is shown, and
                // only when that is null does the member count appear, as in "12 members".
                Text(
                    if (g.request) "Group invitation" else g.lastLine ?: "${g.memberCount} members",
                    color = if (g.request) Ice.soft else Ice.dim,
                    fontSize = 12.sp, lineHeight = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A lastAt of zero or less is treated as no activity and shows no time.
                Text(if (g.lastAt > 0) listTime(g.lastAt) else "", color = Ice.dim, fontSize = 10.sp, lineHeight = 15.sp)
                // Only positive counts reach toUInt, so the signed-to-unsigned conversion never
                // wraps a negative value.
                if (g.unread > 0) UnreadBadge(g.unread.toUInt())
            }
        }
    }
}

/** The search matched no chat or group. */
@Composable
private fun NoMatches(query: String) {
    // The message echoes the raw query only trimmed, so a typed leading "@" still appears even
    // though matching ignored it.
    Text(
        "No chats match \u201c${query.trim()}\u201d.",
        color = Ice.dim, fontSize = 13.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
    )
}

/** One choice of the "New" menu: icon, title and a line under it. */
@Composable
private fun MenuRow(icon: IceIconDef, title: String, subtitle: String, onClick: () -> Unit) {
    // Clipping comes before clickable so the press ripple stays inside the rounded corners, and
    // the padding comes after it so the padded area also responds to taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button, onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IceIcon(icon, size = 20.dp, tint = Ice.soft)
        Column {
            Text(title, color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp)
            Text(subtitle, color = Ice.dim, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
