package org.taltanex.chat.ui.chats

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.core.reactionEmoji
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.data.groups.GroupReadBy
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.groups.GroupInfoViewModel
import org.taltanex.chat.ui.groups.GroupMessageInfoModal
import org.taltanex.chat.ui.groups.GroupPerson
import org.taltanex.chat.ui.groups.GroupText
import org.taltanex.chat.ui.groups.groupPeople
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.settings.AppPrefs

/**
 * One conversation, 1:1 ([peer] is the peer's account id) or a group ([isGroup], [peer] is
 * the group id). Holds the screen state, loads and reloads it from the core, and shows the sheets
 * and viewers the conversation opens.
 */
@Composable
fun ConversationScreen(
    peer: ByteArray,
    contactName: String?,
    onBack: () -> Unit,
    onOpenContact: (String) -> Unit = {},
    onOpenCall: (Boolean) -> Unit = {},
    onOpenGroupInfo: () -> Unit = {},
    isGroup: Boolean = false,
    onOpenGroup: (String) -> Unit = {},
) {
    val core = core()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val key = remember(peer) { peer.hex() }
    val target: ConversationId = remember(key, isGroup) {
        if (isGroup) ConversationId.Group(peer) else ConversationId.Peer(peer)
    }
    val prefs = remember { AppPrefs.of(context) }

    val conv = remember(key) { mutableStateOf<Conversation?>(null) }
    val group = remember(key) { mutableStateOf<GroupDetails?>(null) }
    val messages = remember(key) { mutableStateOf<List<Message>>(emptyList()) }
    val people = remember(key) { mutableStateOf<Map<String, GroupPerson>>(emptyMap()) }
    val callLog = remember(key) { mutableStateOf<List<CallLogEntry>>(emptyList()) }
    val loaded = remember(key) { mutableStateOf(false) }
    val typing = remember(key) { mutableStateOf(false) }
    val groupTyping = remember(key) { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val error = remember(key) { mutableStateOf<String?>(null) }
    val editing = remember(key) { mutableStateOf<Message?>(null) }
    val replyTo = remember(key) { mutableStateOf<Message?>(null) }
    val viewOnceOpen = remember(key) { mutableStateOf<Message?>(null) }
    val videoViewing = remember(key) { mutableStateOf<Long?>(null) }
    val viewing = remember(key) { mutableStateOf<Long?>(null) }
    val highlight = remember(key) { mutableStateOf<Long?>(null) }
    val menuOpen = remember(key) { mutableStateOf(false) }
    val blockAsk = remember(key) { mutableStateOf(false) }
    val blockOpen = remember(key) { mutableStateOf(false) }
    val draft = remember(key) { mutableStateOf("") }
    val sendingFiles = remember(key) { mutableStateOf(false) }
    val voiceCoach = remember(key) { mutableStateOf(false) }
    val composerWidth = remember { mutableIntStateOf(0) }
    val attachOpen = remember(key) { mutableStateOf(false) }
    val cameraOpen = remember(key) { mutableStateOf(false) }
    val forwarding = remember(key) { mutableStateOf<Message?>(null) }
    val infoFor = remember(key) { mutableStateOf<Message?>(null) }
    val deleting = remember(key) { mutableStateOf<Message?>(null) }
    val unseen = remember(key) { mutableStateOf(0) }
    val focus = remember(key) { MessageFocusState() }
    val stickers = remember(key) { StickerPanelState() }
    val list = rememberLazyListState()
    val fieldFocus = remember { FocusRequester() }
    val mic = remember { MicPermission(context) }
    val reactionSet = remember { reactionEmoji() }
    val myId = remember(core) { core.client.account()?.accountId?.hex().orEmpty() }
    val voiceHintSeen = prefs.voiceHintSeen.collectAsState()
    val atBottom = remember { derivedStateOf { list.firstVisibleItemIndex == 0 } }

    val loader = remember(key) {
        ConversationLoader(isGroup, core, key, group, target, messages, people, peer, conv, callLog, loaded)
    }
    val reload: suspend () -> Unit = { loader.load() }
    val openProfile = { if (isGroup) onOpenGroupInfo() else onOpenContact(key) }

    val voice = rememberVoicePlayer(messages.value)
    val rec = remember {
        VoiceRecordState(VoiceRecorder(context), scope) { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    rec.onStart = { voice.stop() }
    rec.onSend = { draft, viewOnce ->
        sendVoiceNote(scope, core, target, draft, viewOnce, replyTo, error, reload)
    }

    // The microphone grant: MicPermission only raises [asking]; the launcher asks the system.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        mic.asking = false
        mic.refused = !ok
    }
    LaunchedEffect(mic.asking) { if (mic.asking) micLauncher.launch(Manifest.permission.RECORD_AUDIO) }

    // First load, then reloads on this chat's events, on call-history changes, and typing.
    LaunchedEffect(key) { runCatching { loader.load() }.onFailure { error.value = describeError(it) } }
    LaunchedEffect(key) {
        core.events.collect(
            TypingEventCollector(
                peer, isGroup, typing, core, key, group, target, messages, people, conv, callLog, loaded, groupTyping,
            ),
        )
    }
    LaunchedEffect(key) {
        core.calls.historyChanged.collect(
            ReloadCollector(isGroup, core, key, group, target, messages, people, peer, conv, callLog, loaded),
        )
    }
    // Opening the chat marks it read, and so does every message that arrives while it is open;
    // a request is read only once it is accepted.
    val accepted = if (isGroup) group.value?.accepted != false else conv.value?.accepted == true
    LaunchedEffect(loaded.value, accepted, messages.value.lastOrNull()?.id) {
        if (loaded.value && accepted) runCatching { core.client.markConversationRead(target) }
    }
    // New traffic: follow it at the bottom, or count it for the jump pill when scrolled away.
    // Where the list was is read here, before the keyed list keeps the old newest row in view.
    val wasAtBottom = atBottom.value
    LaunchedEffect(messages.value.lastOrNull()?.id) {
        val last = messages.value.lastOrNull() ?: return@LaunchedEffect
        if (wasAtBottom || last.outgoing) list.scrollToItem(0) else unseen.value++
    }
    LaunchedEffect(atBottom.value) { if (atBottom.value) unseen.value = 0 }

    // Typing: one start while the draft has text, a stop after five quiet seconds or when it
    // empties, and a stop when the screen leaves.
    val typingSent = remember(key) { BooleanArray(1) }
    LaunchedEffect(draft.value) {
        if (draft.value.isBlank() || editing.value != null) {
            if (typingSent[0]) { typingSent[0] = false; ConversationTypingStopper(core, target)(this) }
            return@LaunchedEffect
        }
        if (!typingSent[0]) {
            typingSent[0] = true
            runCatching { core.client.setConversationTyping(target, true) }
        }
        delay(5_000)
        typingSent[0] = false
        ConversationTypingStopper(core, target)(this)
    }
    DisposableEffect(key) { TypingDisposer(typingSent, core, target) }
    DisposableEffect(rec) { CancelOnDispose(rec) }
    LaunchedEffect(rec) { core.calls.state.collect(CallInterruptCollector(rec)) }
    // A group typing entry older than the indicator's lifetime drops out.
    LaunchedEffect(groupTyping.value) {
        if (groupTyping.value.isEmpty()) return@LaunchedEffect
        delay(6_000)
        val now = System.currentTimeMillis()
        groupTyping.value = groupTyping.value.filterValues { now - it < 6_000 }
    }

    val g = group.value
    val c = conv.value
    val title = if (isGroup) g?.title ?: contactName ?: "Group" else c.shownName(contactName)
    val isRequest = if (isGroup) g?.accepted == false else c?.accepted == false
    val blocked = !isGroup && c?.blocked == true
    val groupClosed = isGroup && g != null && (!g.active || !g.canSend)
    val identityChanged = !isGroup && c?.identityChanged == true
    // A group's people: its members, and profiles for whoever else its messages name.
    LaunchedEffect(g, messages.value) { if (isGroup) people.value = groupPeople(core, g, messages.value, people.value) }
    val nameOfId: (String) -> String? = { id ->
        people.value[id]?.name ?: g?.members?.firstOrNull { it.accountId == id }?.title
    }
    val nameOf: (ByteArray) -> String? = { nameOfId(it.hex()) }
    val groupTypingText = if (isGroup && groupTyping.value.isNotEmpty()) {
        GroupText.typing(groupTyping.value.keys.map { nameOfId(it) ?: "Someone" })
    } else null
    val rows = remember(messages.value, callLog.value, typing.value, identityChanged, isGroup) {
        conversationRows(messages.value, callLog.value, typing.value && !isGroup, identityChanged, isGroup)
    }

    CompositionLocalProvider(LocalVoicePlayer provides voice) {
        ConversationScreenContent(
            focus = focus,
            reactionSet = reactionSet,
            isRequest = isRequest,
            blocked = blocked,
            groupClosed = groupClosed,
            identityChanged = identityChanged,
            context = context,
            scope = scope,
            core = core,
            target = target,
            isGroup = isGroup,
            key = key,
            peer = peer,
            title = title,
            g = g,
            onBack = onBack,
            onOpenProfile = openProfile,
            onCall = onOpenCall,
            groupTypingText = groupTypingText,
            stickers = stickers,
            conv = conv,
            typing = typing,
            menuOpen = menuOpen,
            list = list,
            rows = rows,
            onOpenGroup = onOpenGroup,
            onOpenMember = onOpenContact,
            haptics = haptics,
            voice = voice,
            loaded = loaded,
            myId = myId,
            nameOf = nameOf,
            people = people,
            highlight = highlight,
            editing = editing,
            replyTo = replyTo,
            viewOnceOpen = viewOnceOpen,
            videoViewing = videoViewing,
            viewing = viewing,
            error = error,
            group = group,
            messages = messages,
            callLog = callLog,
            atBottom = atBottom,
            unseen = unseen,
            blockName = title,
            rec = rec,
            voiceHintSeen = voiceHintSeen,
            prefs = prefs,
            toggleStickers = { if (stickers.open) stickers.close() else stickers.open = true },
            fieldFocus = fieldFocus,
            blockAsk = blockAsk,
            blockOpen = blockOpen,
            draft = draft,
            sendingFiles = sendingFiles,
            voiceCoach = voiceCoach,
            composerWidth = composerWidth,
            mic = mic,
            attachOpen = attachOpen,
            cameraOpen = cameraOpen,
            forwarding = forwarding,
            infoFor = infoFor,
            deleting = deleting,
            reload = reload,
            send = {
                send(
                    scope, draft, editing, replyTo, core, target, error, isGroup, key, group, messages, people, peer,
                    conv, callLog, loaded,
                )
            },
            sendSticker = StickerSender(
                scope, replyTo, core, target, error, isGroup, key, group, messages, people, peer, conv, callLog, loaded,
            ),
            react = { m, e ->
                conversationScreenReact(
                    scope, core, error, isGroup, key, group, target, messages, people, peer, conv, callLog, loaded, m, e,
                )
            },
        )()
    }

    // The sheets and viewers the conversation opens.
    viewing.value?.let { id ->
        MediaViewer(viewerItems(messages.value), id, title, { viewing.value = null }) {
            viewing.value = null
            forwarding.value = it
        }
    }
    videoViewing.value?.let { id ->
        val m = messages.value.firstOrNull { m -> m.attachments.any { it.id == id } }
        val a = m?.attachments?.firstOrNull { it.id == id }
        if (m != null && a != null) VideoViewer(m, a, title) { videoViewing.value = null }
    }
    viewOnceOpen.value?.let { m ->
        ViewOnceViewer(m, title) {
            viewOnceOpen.value = null
            scope.launch { loader.load() }
        }
    }
    forwarding.value?.let { m -> ForwardSheet(m, { forwarding.value = null }) { scope.launch { loader.load() } } }
    deleting.value?.let { m ->
        DeleteMessageModal(m, { deleting.value = null }) { everyone ->
            deleting.value = null
            scope.launch {
                if (everyone) {
                    deleteMessageForEveryoneAndReload(
                        core, m, error, isGroup, key, group, target, messages, people, peer, conv, callLog, loaded,
                    )
                } else {
                    deleteMessageForMeAndReload(
                        core, m, error, isGroup, key, group, target, messages, people, peer, conv, callLog, loaded,
                    )
                }
            }
        }
    }
    infoFor.value?.let { m ->
        if (isGroup) {
            // In a group, who has read it, as the core's receipts tell.
            val readBy = produceState<GroupReadBy?>(null, m.id) { value = GroupInfoViewModel(core.groups, key).readBy(m.id) }
            GroupMessageInfoModal(true, m.sentAt.toLong(), statusText(m), readBy.value) { infoFor.value = null }
        } else MessageInfoModal(m) { infoFor.value = null }
    }
    ChatMenu(
        open = menuOpen.value,
        isGroup = isGroup,
        conv = c,
        g = g,
        onClose = { menuOpen.value = false },
        onMute = { until ->
            scope.launch {
                if (isGroup) {
                    setMutedAndReload(core, key, until, error, isGroup, group, target, messages, people, peer, conv, callLog, loaded)
                } else {
                    runCatching { core.client.setConversationMuted(target, until) }
                        .onFailure { error.value = describeError(it) }
                    loader.load()
                }
            }
        },
        onTimer = { secs ->
            val timer = mutableStateOf(c?.expireTimer ?: 0u)
            scope.launch {
                applyExpireTimer(core, peer, secs, timer, c?.expireTimer ?: 0u, error)
                loader.load()
            }
        },
        onBlock = { blockAsk.value = !blocked; blockOpen.value = true },
        onDeleteChat = { scope.launch { deleteChat(core, peer, context, onBack, error) } },
        onOpenProfile = openProfile,
    )
    BlockSheet(
        open = blockOpen.value,
        block = blockAsk.value,
        name = title,
        peer = peer,
        onClose = { blockOpen.value = false },
        onDone = { scope.launch { loader.load() } },
    )
    if (attachOpen.value) {
        AttachSheet(
            onClose = { attachOpen.value = false },
            onCamera = { attachOpen.value = false; cameraOpen.value = true },
        ) { picked, viewOnce ->
            attachOpen.value = false
            sendPicked(context, scope, core, target, picked, viewOnce, replyTo, sendingFiles, error, reload)
        }
    }
    if (cameraOpen.value) {
        CameraScreen(onClose = { cameraOpen.value = false }) { picked ->
            cameraOpen.value = false
            sendPicked(context, scope, core, target, listOf(picked), false, replyTo, sendingFiles, error, reload)
        }
    }
}

/**
 * The timeline, newest first for the reversed list: an intro at the top, day chips between days,
 * messages and call records in time order, then the identity notice and the typing row.
 */
internal fun conversationRows(
    messages: List<Message>,
    calls: List<CallLogEntry>,
    typing: Boolean,
    identityChanged: Boolean,
    isGroup: Boolean,
): List<ConvRow> {
    val timeline = (messages.map { it.sentAt.toLong() to ConvRow.Msg(it) } +
        calls.map { it.startedAt.toLong() to ConvRow.Call(it) }).sortedBy { it.first }
    val out = mutableListOf<ConvRow>(ConvRow.Intro)
    var lastAt: Long? = null
    var lastAuthor: ByteArray? = null
    for ((at, row) in timeline) {
        if (lastAt == null || !isSameDay(lastAt, at)) {
            out += ConvRow.Day(dayLabel(at), "day-$at")
            lastAuthor = null
        }
        lastAt = at
        out += if (row is ConvRow.Msg) {
            val m = row.m
            // In a group, the sender's name heads each run of incoming messages from one member.
            val showSender = isGroup && !m.outgoing && m.system == null && lastAuthor?.contentEquals(m.author) != true
            lastAuthor = if (m.outgoing || m.system != null) null else m.author
            ConvRow.Msg(m, showSender)
        } else {
            lastAuthor = null
            row
        }
    }
    if (identityChanged) out += ConvRow.Identity
    if (typing) out += ConvRow.Typing
    return out.asReversed()
}

/** Reacts to [m] with [emoji] (null removes this user's reaction), then reloads. */
internal fun conversationScreenReact(
    scope: kotlinx.coroutines.CoroutineScope,
    core: org.taltanex.chat.data.Core,
    errorState: androidx.compose.runtime.MutableState<String?>,
    isGroup: Boolean,
    key: String?,
    groupState: androidx.compose.runtime.MutableState<GroupDetails?>,
    target: ConversationId,
    messagesState: androidx.compose.runtime.MutableState<List<Message>>,
    peopleState: androidx.compose.runtime.MutableState<Map<String, GroupPerson>>,
    peer: ByteArray?,
    convState: androidx.compose.runtime.MutableState<Conversation?>,
    callLogState: androidx.compose.runtime.MutableState<List<CallLogEntry>>,
    loadedState: androidx.compose.runtime.MutableState<Boolean>,
    m: Message,
    emoji: String?,
) {
    scope.launch {
        runCatching { core.client.react(m.id, emoji) }.onFailure { errorState.value = describeError(it) }
        reloadConversationScreen(
            isGroup, core, key.orEmpty(), groupState, target, messagesState, peopleState, peer ?: ByteArray(0),
            convState, callLogState, loadedState,
        )
    }
}

/** Scrolls to the quoted original and flashes it; a quote whose original is gone says so. */
internal fun conversationScreenShowOriginal(
    rows: List<ConvRow>,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    listState: androidx.compose.foundation.lazy.LazyListState,
    highlight: androidx.compose.runtime.MutableState<Long?>,
    targetId: Long?,
) {
    val index = rows.indexOfFirst { it is ConvRow.Msg && it.m.id == targetId }
    if (targetId == null || index < 0) {
        Toast.makeText(context, "The original message isn't available.", Toast.LENGTH_SHORT).show()
        return
    }
    scope.launch {
        listState.animateScrollToItem(index)
        highlight.value = targetId
        delay(1_500)
        if (highlight.value == targetId) highlight.value = null
    }
}
