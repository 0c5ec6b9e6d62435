/*
 * Shows the sticker panel under the chat composer and sends a chosen sticker. StickerPanelSlot
 * reads pack order, hidden packs and recent keys from AppPrefs, works out which stickers to show,
 * and passes them to StickerGrid; StickerSearchField and StickerTabs change the query or the tab
 * it holds. Tapping a sticker records its key in recents before the caller's send callback runs.
 * sendSticker is the sending side: it posts the sticker through the core client on a coroutine,
 * then always reloads the conversation screen.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.ui.components.BubbleTextStyle
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.StickerAsset
import org.taltanex.chat.ui.components.StickerDef
import org.taltanex.chat.ui.components.StickerIcons
import org.taltanex.chat.ui.components.StickerPack
import org.taltanex.chat.ui.components.StickerPacks
import org.taltanex.chat.ui.groups.GroupPerson
import org.taltanex.chat.ui.settings.AppPrefs
import org.taltanex.chat.ui.theme.Ice

/** The tab id of the recently used stickers. */
private const val RECENT_TAB = "\u0000recent"

/**
 * Below the composer while [state] is open: search, the grid of the chosen tab, and the tabs
 * (recents first, then the packs in the user's order without hidden ones). A picked sticker
 * lands in recents and goes to [onSend].
 */
@Composable
internal fun StickerPanelSlot(state: StickerPanelState, enabled: Boolean, onSend: (StickerDef) -> Unit) {
    // When the panel is closed or disabled nothing is composed, so its remembered state is
    // dropped: the query, the grid scroll and the tab start again on the next open.
    if (!state.open || !enabled) return
    val context = LocalContext.current
    // Created once while the panel stays composed. The three flows below recompose the panel when
    // the user reorders packs, hides packs or sends a sticker.
    val prefs = remember { AppPrefs.of(context) }
    val order by prefs.stickerPackOrder.collectAsState()
    val hidden by prefs.hiddenStickerPacks.collectAsState()
    val recentKeys by prefs.stickerRecents.collectAsState()
    // Loaded once per opening with no keys, so pack changes made while the panel is open show only
    // on the next open.
    val all = remember { StickerPacks.all(context) }
    // Rebuilt only when the full list, the order or the hidden set changes.
    val packs = remember(all, order, hidden) { StickerPacks.arranged(all, order, hidden) }
    // Keys that byKey can't resolve are dropped, so this list can be shorter than recentKeys.
    val recents = remember(recentKeys) { recentKeys.mapNotNull { StickerPacks.byKey(context, it) } }
    // The initial tab is read only once. With recents it is the recents tab; with none it is the
    // first arranged pack, or recents again if no pack is left. Later changes to recents don't
    // move it.
    var tab by rememberSaveable { mutableStateOf(if (recentKeys.isEmpty()) packs.firstOrNull()?.id ?: RECENT_TAB else RECENT_TAB) }
    var query by remember { mutableStateOf("") }
    // One scroll state is shared by every tab and by search, so switching content keeps the scroll
    // position.
    val grid = rememberLazyGridState()
    // Search comes first, then recents, then the matching pack. A tab id that no longer matches
    // any pack, such as a pack hidden after it was picked, gives an empty list and the empty
    // message.
    val shown = when {
        state.searching -> StickerPacks.search(packs, query)
        tab == RECENT_TAB -> recents
        else -> packs.firstOrNull { it.id == tab }?.stickers.orEmpty()
    }
    // The panel has a fixed height of 300 dp. The grid takes whatever the search row and the tabs
    // leave.
    Column(Modifier.fillMaxWidth().height(300.dp).background(Ice.surface)) {
        if (state.searching) {
            // Closing search also clears the query, so the next search starts empty.
            StickerSearchField(query, { query = it }, { state.searching = false; query = "" }, Modifier.padding(12.dp))
        } else {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.End) {
                // Only turns search on. While searching, the tab row is hidden and this button is
                // swapped for the search field.
                RoundIconButton(IceIcons.search, "Search stickers", { state.searching = true }, size = 32.dp, iconSize = 16.dp)
            }
        }
        // weight(1f) gives the grid the height left between the top row and the tabs.
        Box(Modifier.weight(1f)) {
            // Picking a pack also leaves search. On a sticker tap the recent entry is written
            // before onSend, so it is stored even if sending later fails.
            StickerGrid(shown, grid, { tab = it; state.searching = false }) { s ->
                prefs.addRecentSticker(s.key)
                onSend(s)
            }
        }
        // The tabs are hidden during search, because the search results ignore the current tab.
        if (!state.searching) StickerTabs(packs, tab) { tab = it }
    }
}

/** The search line of the sticker panel. */
@Composable
internal fun StickerSearchField(query: String, onQueryChange: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The pill shape is clipped before the background and border are drawn, so both follow the
    // round outline.
    Row(
        modifier.fillMaxWidth().clip(CircleShape).background(Ice.inset).border(1.dp, Ice.line, CircleShape)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder and the text field are stacked in the same Box. The placeholder shows
        // only while the query is empty, so it vanishes at the first character.
        Box(Modifier.weight(1f).padding(vertical = 8.dp)) {
            if (query.isEmpty()) Text("Search stickers", color = Ice.dim, fontSize = 14.sp)
            BasicTextField(
                query, onQueryChange, Modifier.fillMaxWidth().semantics { contentDescription = "Search stickers" },
                singleLine = true, textStyle = BubbleTextStyle, cursorBrush = SolidColor(Ice.accent),
            )
        }
        // The close button is the only way out of search from this field.
        RoundIconButton(IceIcons.close, "Close search", onClose, size = 32.dp, iconSize = 12.dp)
    }
}

/** The stickers of one tab or search; an empty recents tab or search says so. */
@Composable
internal fun StickerGrid(
    stickers: List<StickerDef>,
    gridState: LazyGridState,
    onOpenPack: (String) -> Unit,
    onStickerClick: (StickerDef) -> Unit,
) {
    // An empty list shows the message and returns early, so no grid is built. This covers empty
    // recents, a search with no results and an unknown tab.
    if (stickers.isEmpty()) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("No stickers here yet.", color = Ice.dim, fontSize = 12.sp)
        }
        return
    }
    // Adaptive fits as many columns of at least 72 dp as the width allows. At 360 dp wide, minus
    // 16 dp of padding, 344 / 72 gives 4 columns.
    LazyVerticalGrid(GridCells.Adaptive(72.dp), state = gridState, contentPadding = androidx.compose.foundation.layout.PaddingValues(8.dp)) {
        // Sticker keys serve as item keys, and lazy grids need them to be unique in the list.
        items(stickers, key = { it.key }) { s ->
            Box(
                Modifier.padding(4.dp).clip(RoundedCornerShape(10.dp))
                    .clickable(role = Role.Button, onClickLabel = "Send") { onStickerClick(s) }
                    .semantics { contentDescription = "Sticker ${s.id}" },
                contentAlignment = Alignment.Center,
            ) { StickerAsset(s.asset, 64.dp, emoji = s.emoji) }
        }
    }
}

/** Recents, then one tab per pack (its tray image). */
@Composable
internal fun StickerTabs(packs: List<StickerPack>, activePackId: String, onPackClick: (String) -> Unit) {
    LazyRow(
        Modifier.fillMaxWidth().background(Ice.card).padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The recents tab always comes first, even when there are no recent stickers.
        item {
            Tab(RECENT_TAB == activePackId, "Recent stickers", { onPackClick(RECENT_TAB) }) {
                IceIcon(StickerIcons.recent, size = 20.dp, tint = Ice.soft)
            }
        }
        // Pack ids are the item keys, so each id must appear only once in packs.
        items(packs, key = { it.id }) { p ->
            Tab(p.id == activePackId, p.name, { onPackClick(p.id) }) { StickerAsset(p.trayAsset, 28.dp) }
        }
    }
}

/**
 * One square tab. The selected tab gets a translucent accent background, and the rest match the
 * row's card colour.
 */
@Composable
private fun Tab(on: Boolean, label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
            .background(if (on) Ice.accent.copy(alpha = 0.2f) else Ice.card)
            .clickable(role = Role.Tab, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Sends [s] to the conversation (as a reply when one is set), then reloads. */
internal fun sendSticker(
    scope: CoroutineScope,
    replyTo: MutableState<Message?>,
    core: Core?,
    target: ConversationId,
    error: MutableState<String?>,
    isGroup: Boolean,
    key: String,
    group: MutableState<GroupDetails?>,
    messages: MutableState<List<Message>>,
    people: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray,
    conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>,
    loaded: MutableState<Boolean>,
    s: StickerDef,
) {
    // Without a core the call returns at once: nothing is sent and no error is set.
    val c = core ?: return
    // Holds the reply taken at tap time. On success it is cleared only if it is still the one set,
    // so a reply chosen during the send stays.
    val reply = replyTo.value
    scope.launch {
        // A null reply id sends the sticker as a plain message.
        runCatching { c.client.sendStickerTo(target, s.packId, s.id, s.emoji, reply?.id) }
            .onSuccess { if (replyTo.value == reply) replyTo.value = null }
            .onFailure { error.value = describeError(it) }
        // Runs after success or failure, because runCatching keeps the failure inside the
        // coroutine.
        reloadConversationScreen(isGroup, c, key, group, target, messages, people, peer, conv, callLog, loaded)
    }
}
