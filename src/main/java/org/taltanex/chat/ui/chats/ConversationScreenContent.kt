/*
 * Renders one direct or group conversation in Compose from state that its owner creates and passes
 * in, most of it as MutableState holders shared with that owner. invoke() stacks the header, a
 * reversed message list with a jump-to-newest pill, and a bottom column that shows exactly one of
 * an invite card, a read-only notice, a blocked bar, a request card or the composer. Below that
 * sit the sticker panel slot and, over everything, the long-press focus overlay. Each timeline row
 * is drawn by ConvRow.Render. The private handlers mostly write to the shared holders (editing,
 * replyTo, draft, forwarding, infoFor, deleting) rather than acting directly, while suspend work
 * is launched on the passed scope.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Attachment
import org.taltanex.chat.core.AttachmentState
import org.taltanex.chat.core.CallLogEntry
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.Message
import org.taltanex.chat.core.MessageKind
import org.taltanex.chat.data.Core
import org.taltanex.chat.data.groups.CoreGroupsRepository.Companion.toApp
import org.taltanex.chat.data.groups.GroupDetails
import org.taltanex.chat.data.groups.GroupInviteAction
import org.taltanex.chat.data.groups.GroupStatus
import org.taltanex.chat.data.groups.GroupSystemLine
import org.taltanex.chat.ui.components.ChatWallpaper
import org.taltanex.chat.ui.components.Composer
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IdentityWarningBanner
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.StickerDef
import org.taltanex.chat.ui.groups.GroupComposerNotice
import org.taltanex.chat.ui.groups.GroupPerson
import org.taltanex.chat.ui.groups.GroupSystemNotice
import org.taltanex.chat.ui.groups.GroupText
import org.taltanex.chat.ui.groups.StrangerInviteCard
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.unhex
import org.taltanex.chat.ui.settings.AppPrefs
import org.taltanex.chat.ui.theme.Ice

/** The conversation surface: header, the message list, the composer /
 *  request / voice / banner column, and the message focus overlay. */
internal class ConversationScreenContent(
    private val focus: MessageFocusState,
    private val reactionSet: List<String>,
    private val isRequest: Boolean,
    private val blocked: Boolean,
    private val groupClosed: Boolean,
    private val identityChanged: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val core: Core,
    private val target: ConversationId,
    private val isGroup: Boolean,
    private val key: String,
    private val peer: ByteArray,
    private val title: String,
    private val g: GroupDetails?,
    private val onBack: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val onCall: (Boolean) -> Unit,
    private val groupTypingText: String?,
    private val stickers: StickerPanelState,
    private val conv: MutableState<Conversation?>,
    private val typing: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val list: LazyListState,
    private val rows: List<ConvRow>,
    private val onOpenGroup: (String) -> Unit,
    private val onOpenMember: (String) -> Unit,
    private val haptics: HapticFeedback,
    private val voice: VoicePlayer,
    private val loaded: MutableState<Boolean>,
    private val myId: String,
    private val nameOf: (ByteArray) -> String?,
    private val people: MutableState<Map<String, GroupPerson>>,
    private val highlight: MutableState<Long?>,
    private val editing: MutableState<Message?>,
    private val replyTo: MutableState<Message?>,
    private val viewOnceOpen: MutableState<Message?>,
    private val videoViewing: MutableState<Long?>,
    private val viewing: MutableState<Long?>,
    private val error: MutableState<String?>,
    private val group: MutableState<GroupDetails?>,
    private val messages: MutableState<List<Message>>,
    private val callLog: MutableState<List<CallLogEntry>>,
    private val atBottom: State<Boolean>,
    private val unseen: MutableState<Int>,
    private val blockName: String,
    private val rec: VoiceRecordState,
    private val voiceHintSeen: State<Boolean?>,
    private val prefs: AppPrefs,
    private val toggleStickers: () -> Unit,
    private val fieldFocus: FocusRequester,
    private val blockAsk: MutableState<Boolean>,
    private val blockOpen: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val sendingFiles: MutableState<Boolean>,
    private val voiceCoach: MutableState<Boolean>,
    private val composerWidth: MutableIntState,
    private val mic: MicPermission,
    private val attachOpen: MutableState<Boolean>,
    private val cameraOpen: MutableState<Boolean>,
    private val forwarding: MutableState<Message?>,
    private val infoFor: MutableState<Message?>,
    private val deleting: MutableState<Message?>,
    private val reload: suspend () -> Unit,
    private val send: () -> Unit,
    private val sendSticker: (StickerDef) -> Unit,
    private val react: (Message, String?) -> Unit,
) {
    // Declared as operator invoke, so the owner composes it as content(). Every holder is read
    // during composition, so a write from any callback recomposes the affected part of this tree.
    // The overlay is emitted after ChatWallpaper, which places it above the whole column.
    @Composable
    operator fun invoke() {
        // The chosen wallpaper (this chat's own, else the global one) fills the screen behind it.
        ChatWallpaper(peer) {
            // The status bar, navigation bar and IME insets are applied in turn, so the bottom
            // column is lifted above the keyboard while the header stays below the status bar.
            Column(
                Modifier.fillMaxSize().focusBlur(focus).statusBarsPadding().navigationBarsPadding().imePadding(),
            ) {
                // Missing settings fall back to zero, so a chat without an expireTimer shows no
                // timer mark, and a null mutedUntil reaches isMuted as 0uL. The subtitle is null
                // for direct chats. For groups it is the typing text, else the member count, else
                // an empty string.
                ConversationHeader(
                    title,
                    if (isGroup) g?.avatarPath else conv.value?.avatarPath,
                    conv.value?.verified == true,
                    conv.value?.badge,
                    typing.value,
                    (if (isGroup) g?.settings?.expireTimer ?: 0u else conv.value?.expireTimer ?: 0u) > 0u,
                    isMuted((if (isGroup) g?.mutedUntil else conv.value?.mutedUntil) ?: 0uL),
                    blocked,
                    onBack,
                    onOpenProfile,
                    onCall,
                    { menuOpen.value = true },
                    if (isGroup) groupTypingText ?: g?.let { GroupText.members(it.memberCount) } ?: "" else null,
                    groupTypingText != null,
                    !isGroup,
                )

                /** Message list + the jump-to-bottom pill. */
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Newest message sits at the bottom (reverse layout).
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = list,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.Bottom),
                    ) {
                        // MessageList is an extension on LazyListScope that adds items, not a
                        // composable, so it is called inside the LazyColumn's content block.
                        MessageList()
                    }
                    // Because the layout is reversed, index 0 is the newest row. With no unseen
                    // messages, the pill stays hidden at first visible index 3 and appears from
                    // index 7. Any unseen count shows it as soon as the list leaves the bottom.
                    if (!atBottom.value && (unseen.value > 0 || list.firstVisibleItemIndex > 6)) {
                        // Tapping resets the unseen count before scrolling, so the label vanishes
                        // at once; scrollToItem(0) lands on the newest row. The border turns
                        // accent-coloured only while unseen messages are pending.
                        Row(
                            Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp)
                                .clip(CircleShape).background(Ice.surface.copy(alpha = 0.95f))
                                .border(1.dp, if (unseen.value > 0) Ice.accent.copy(alpha = 0.6f) else Ice.line, CircleShape)
                                .clickable { unseen.value = 0; scope.launch { list.scrollToItem(0) } }
                                .padding(horizontal = 14.dp, vertical = 6.dp)
                                .semantics { contentDescription = "Scroll to the newest message" },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                "↓", color = Ice.soft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                lineHeight = 18.sp,
                            )
                            if (unseen.value > 0) {
                                // With one unseen message the label reads "New message"; with
                                // three it reads "3 new messages".
                                val label = if (unseen.value == 1) "New message" else "${unseen.value} new messages"
                                Text(
                                    label, color = Ice.text, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                    lineHeight = 16.sp,
                                )
                            }
                        }
                    }
                }
                // The error text, when set, always sits above whichever control the when below
                // picks.
                Column(Modifier.padding(12.dp, 8.dp, 12.dp, 16.dp)) {
                    error.value?.let {
                        Text(
                            it, Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            color = Ice.danger, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
                        )
                    }
                    when {
                        // Group invite from a stranger to review
                        isGroup && isRequest && g != null -> StrangerInviteCard(g) { onInviteAction(it) }

                        // A read-only group: nothing to act on, but say why
                        groupClosed && g != null -> GroupComposerNotice(
                            when {
                                // Left is tested before active, so a group that was left and is
                                // also inactive reads "You left this group." The last branch
                                // covers an active group the user has not left.
                                g.status == GroupStatus.Left -> "You left this group."
                                !g.active -> "You're no longer in this group."
                                else -> "Only admins can send messages."
                            },
                        )

                        // Blocked: no messages either way. Unblock in the sheet
                        blocked -> BlockedBar(blockName, { blockAsk.value = false; blockOpen.value = true })

                        // Branch order decides precedence. A blocked chat that is also a request
                        // shows BlockedBar, not RequestCard. The block action here opens the sheet
                        // with blockAsk true, whereas BlockedBar opens it with blockAsk false.
                        isRequest -> RequestCard(
                            title,
                            { blockAsk.value = true; blockOpen.value = true },
                            { onRequestAccept() },
                            { onRequestBlock() },
                        )

                        else -> {
                            // Cancelling an edit also empties the draft, since editMessage filled
                            // it with the message body.
                            editing.value?.let { EditingBar { editing.value = null; draft.value = "" } }
                            replyTo.value?.let {
                                // The author label is "You" for outgoing messages. Otherwise it is
                                // the member name in groups (or "Someone" if unknown) and the chat
                                // title in direct chats.
                                ReplyBar(
                                    if (it.outgoing) "You" else if (isGroup) nameOf(it.author) ?: "Someone" else title,
                                    messageSnippet(it),
                                ) { replyTo.value = null }
                            }

                            // While files are encrypting, this spinner shows, the composer is
                            // disabled and recording is disallowed through canRecord.
                            if (sendingFiles.value) {
                                Row(
                                    Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Spinner(12.dp)
                                    Text("Encrypting files…", color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp)
                                }
                            }

                            // First-time press-and-hold hint, above the field.
                            HoldToRecordTooltip(rec)

                            // A draft being edited is text-only.
                            val canRecord = editing.value == null && !identityChanged && !sendingFiles.value
                            // Shows the voice coach once the conversation is ready to record.
                            LaunchedEffect(loaded.value, canRecord) {
                                // The effect restarts only when loaded or canRecord changes;
                                // voiceHintSeen is read but is not a key. A null preference fails
                                // the == false test, so the coach waits until the preference is
                                // known. It also stays hidden if any loaded outgoing message
                                // already carries a voice attachment.
                                if (canRecord && loaded.value && voiceHintSeen.value == false &&
                                    messages.value.none { it.outgoing && it.attachments.any { a -> a.voice } }
                                ) {
                                    voiceCoach.value = true
                                    // The preference is written as soon as the coach is raised, so
                                    // it appears at most once even if the user never dismisses it.
                                    prefs.setVoiceHintSeen()
                                }
                            }
                            // voiceCoach stays true until it is dismissed. The mark therefore
                            // hides while the draft has text or a recording or tooltip is active,
                            // and returns when those clear.
                            val coachShown = voiceCoach.value && canRecord &&
                                draft.value.isBlank() && !rec.recording && !rec.tooltip
                            VoiceCoachMark(coachShown) { voiceCoach.value = false }
                            // Starting a recording dismisses the coach.
                            LaunchedEffect(rec.recording) {
                                // Only the start of a recording clears the flag, so the coach does
                                // not come back after that recording ends.
                                if (rec.recording) voiceCoach.value = false
                            }

                            // Locked: the field area becomes the recording panel.
                            if (rec.phase == RecordPhase.Locked) {
                                // In the Locked phase the whole composer is replaced, so the
                                // field, attach and camera controls are gone until the phase
                                // changes.
                                LockedRecordingBar(rec)
                            } else {
                                // Attach and camera are null while editing, and opening either
                                // first closes the sticker panel and stops voice playback. The
                                // width measured here is handed to MicButton. The mic slot stays
                                // present while a recording is in progress even if canRecord turns
                                // false, and the holding hint shows only in the Holding phase.
                                Composer(
                                    draft.value,
                                    { draft.value = it },
                                    send,
                                    Modifier.onGloballyPositioned { composerWidth.intValue = it.size.width },
                                    if (editing.value == null) {
                                        { stickers.close(); voice.stop(); attachOpen.value = true }
                                    } else null,
                                    if (editing.value == null) {
                                        { stickers.close(); voice.stop(); cameraOpen.value = true }
                                    } else null,
                                    when {
                                        // Identity change outranks editing, so an edit started
                                        // before the identity changed still shows the verify
                                        // prompt.
                                        identityChanged -> "Verify or acknowledge to send"
                                        editing.value != null -> "Edit message"
                                        else -> "Encrypted message"
                                    },
                                    identityChanged || sendingFiles.value,
                                    if (editing.value == null && !identityChanged) toggleStickers else null,
                                    stickers.open,
                                    fieldFocus,
                                    if (!canRecord && !rec.recording) null else {
                                        { MicButton(rec, mic, composerWidth.intValue) }
                                    },
                                    if (rec.phase == RecordPhase.Holding) {
                                        { HoldingHint(rec) }
                                    } else null,
                                )
                            }
                        }
                    }
                }

                // The panel is allowed only for an accepted, unblocked, open chat with an
                // unchanged identity and no edit in progress.
                StickerPanelSlot(
                    stickers,
                    !isRequest && !identityChanged && !blocked && !groupClosed && editing.value == null,
                    sendSticker,
                )
            }
        }

        // LocalClipboardManager is a composition local, so it is read here during composition and
        // captured for the Copy action, which runs later outside composition.
        val clipboard = LocalClipboardManager.current
        // Reaction picker + long-press actions
        MessageFocusOverlay(
            focus,
            reactionSet,
            { id -> messageById(id) },
            { m -> !m.deleted && m.kind == MessageKind.TEXT && !isRequest && !blocked && !groupClosed },
            { m ->
                val text = m.kind == MessageKind.TEXT
                // Actions are added in a fixed order: Reply, Forward, Copy, Edit, Save, Info,
                // Delete. Every condition is checked against the long-pressed message.
                val actions = buildList {
                    // Reply has the same gates as the reaction predicate above, plus an unchanged
                    // identity.
                    if (!m.deleted && text && !isRequest && !identityChanged && !blocked && !groupClosed) {
                        add(FocusAction("Reply", IceIcons.back) { startReply(m) })
                    }
                    // Forward needs a non-deleted TEXT message with at least a body, an attachment
                    // or a sticker.
                    if (!m.deleted && text &&
                        (m.body.isNotBlank() || m.attachments.isNotEmpty() || m.sticker != null)
                    ) {
                        // A single EXPIRED attachment withholds Forward. For example, a message
                        // with two images, one of them expired, offers no Forward.
                        if (m.attachments.none { it.state == AttachmentState.EXPIRED }) {
                            add(FocusAction("Forward", FocusIcons.forward) { forwarding.value = m })
                        }
                    }
                    // Copy checks only for a non-deleted, non-blank body, not the message kind.
                    if (!m.deleted && m.body.isNotBlank()) {
                        add(FocusAction("Copy", FocusIcons.copy) { copyMessage(clipboard, m) })
                    }
                    // Edit is limited to the user's own plain text messages. Any attachment or a
                    // blank body removes it.
                    if (m.outgoing && !m.deleted && text && m.attachments.isEmpty() && m.body.isNotBlank()) {
                        add(FocusAction("Edit", FocusIcons.edit) { editMessage(m) })
                    }
                    // Save appears when at least one attachment is an image that has not expired.
                    if (!m.deleted && m.attachments.any { isImageAttachment(it) }) {
                        add(FocusAction("Save", IceIcons.download) { saveImages(context, scope, core, target, m) })
                    }
                    // Info is offered only for outgoing messages.
                    if (m.outgoing) {
                        add(FocusAction("Info", FocusIcons.info) { infoFor(m) })
                    }
                    // Delete is added unconditionally, including for messages that are already
                    // deleted.
                    add(FocusAction("Delete", FocusIcons.trash, true) { deleteMessage(m) })
                }
                actions.allowedFor(m)
            },
            { m, e -> reactTo(m, e) },
        ) { m ->
            Text(
                if (m.outgoing) "You" else if (isGroup) nameOf(m.author) ?: "Someone" else title,
                color = Ice.dim, fontSize = 12.sp,
            )
        }
    }

    /** The lazy list of message rows. */
    private fun LazyListScope.MessageList() {
        // Until the first load finishes, the list has no items, so the intro and empty states are
        // not shown before the real rows arrive.
        if (loaded.value) {
            // Stable row keys let LazyColumn keep scroll position and per-item state when rows are
            // inserted or shifted.
            items(rows, key = { it.key }) { row -> row.Render() }
        }
    }

    /** One timeline row: the intro, a day chip, a message, a call record, the identity notice or
     *  the typing dots. */
    @Composable
    private fun ConvRow.Render() {
        when (this) {
            ConvRow.Intro -> ChatIntro(title, isGroup)
            ConvRow.Identity -> IdentityWarningBanner(
                title, Modifier.fillMaxWidth(), blocking = true,
                onAcknowledge = {
                    scope.launch {
                        // A failed acknowledgement is shown through describeError. reload still
                        // runs afterwards either way, because runCatching swallows the exception.
                        runCatching { core.client.acceptIdentityChange(peer) }.onFailure { error.value = describeError(it) }
                        reload()
                    }
                },
            )
            is ConvRow.Day -> DayChip(label)
            is ConvRow.Call -> CallRecordRow(c, onCall)
            ConvRow.Typing -> TypingRow()
            // A group's system lines read as notices; a moved group's notice opens the new group.
            is ConvRow.Msg -> {
                // A message that carries a group system line is rendered as a notice instead of a
                // bubble. Member ids in the line are hex strings, so they are unhexed before the
                // name lookup.
                val line = m.system?.toApp()
                // The "Open" label is supplied only for Moved lines; for every other line it is
                // null.
                if (line != null) GroupSystemNotice(
                    GroupText.system(line, myId) { id -> nameOf(id.unhex()) ?: "Someone" },
                    "Open".takeIf { line is GroupSystemLine.Moved }, OpenMovedGroupAction(onOpenGroup, line),
                )
                else MessageRow(
                    m = m,
                    sender = if (showSender) nameOf(m.author) ?: "Someone" else null,
                    quoteAuthor = m.quote?.let { q ->
                        if (q.author.hex() == myId) "You" else if (isGroup) nameOf(q.author) ?: "Someone" else title
                    },
                    highlighted = highlight.value == m.id,
                    focus = focus,
                    onQuick = OpenQuickWithHaptics(m, isRequest, haptics, focus),
                    onFull = OpenFullWithHaptics(haptics, focus, m),
                    onQuote = ShowQuotedOriginalAction(m, rows, context, scope, list, highlight),
                    onAttachment = AttachmentClickAction(m, voice, context, scope, viewOnceOpen, videoViewing, viewing, error),
                    onReaction = ReactionHandler(
                        m, scope, core, error, isGroup, this@ConversationScreenContent.key, group, target, messages, people, peer,
                        conv, callLog, loaded,
                    ),
                    onSender = OpenMemberAction(onOpenMember, m.author.hex()),
                )
            }
        }
    }

    // Failures are shown in the error line above the composer.
    private fun onInviteAction(action: GroupInviteAction) {
        // The suspend respondInvite runs on the passed scope, so the card's callback returns
        // immediately. Its failures are reported through the error holder it receives.
        scope.launch {
            respondInvite(core, key, action, onBack, error, isGroup, group, target, messages, people, peer, conv, callLog, loaded)
        }
    }

    private fun onRequestAccept() {
        scope.launch {
            // acceptChat receives the same state holders as the invite path, so it can update the
            // loaded conversation itself.
            acceptChat(core, peer, error, isGroup, key, group, target, messages, people, conv, callLog, loaded)
        }
    }

    private fun onRequestBlock() {
        scope.launch {
            try {
                core.client.setBlocked(peer, true)
                // onBack runs only after setBlocked returns, so a failure keeps the user on this
                // screen.
                onBack()
            } catch (e: Exception) {
                // The raw exception message is used here. If it is null, error becomes null and no
                // error line is shown.
                error.value = e.message
            }
        }
    }

    /** Long-press quick action: reply to a message. */
    private fun startReply(m: Message) {
        // Clearing edit mode keeps reply and edit mutually exclusive. The draft is left alone, so
        // text already typed survives starting a reply.
        editing.value = null
        replyTo.value = m
    }

    /** Copies a message's text to the clipboard and confirms with a brief
     *  toast. */
    private fun copyMessage(clipboard: ClipboardManager, m: Message) {
        // Only the body is copied; attachments and stickers are not put on the clipboard.
        clipboard.setText(AnnotatedString(m.body))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }

    /** Enters edit mode for a sent text message. */
    private fun editMessage(m: Message) {
        editing.value = m
        replyTo.value = null
        // The current draft is overwritten with the message body, so any unsent text is lost on
        // entering edit mode.
        draft.value = m.body
    }

    /** Whether an attachment is a previewable image (excluding expired). */
    private fun isImageAttachment(a: Attachment): Boolean =
        isImage(a) && a.state != AttachmentState.EXPIRED

    /** Opens the delivery info for a message. */
    private fun infoFor(m: Message) {
        // Inside this method, the name refers to the constructor's state holder, not to the method
        // itself.
        infoFor.value = m
    }

    /** Asks for confirmation before deleting a message. */
    private fun deleteMessage(m: Message) {
        // Nothing is deleted here; the message is only stored in the shared holder.
        deleting.value = m
    }

    /** Looks up a loaded message by its local id. */
    private fun messageById(id: Long): Message? = messages.value.find { it.id == id }

    /** Applies a reaction to a message. */
    private fun reactTo(m: Message, e: String?) {
        // Passes the message and the reaction, which may be null, to the react callback unchanged.
        react(m, e)
    }
}
