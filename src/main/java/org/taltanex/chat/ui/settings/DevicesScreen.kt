/*
 * Renders the device management settings page from a DevicesState and an optional HistoryProgress,
 * and passes every user action up through callbacks instead of changing any data itself.
 * DevicesContent holds only short-lived UI state: which device's action sheet is open, whether the
 * rename dialog shows, which device awaits removal confirmation, and whether the last-phone notice
 * is visible. A tap on a DeviceCard opens the sheet, and each sheet action closes it before
 * opening a follow-up dialog or calling a callback. Private helpers draw the history progress
 * banner, the allowance card, each device card and the rename dialog.
 */
package org.taltanex.chat.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.core.IceException
import org.taltanex.chat.data.devices.DeviceAllowance
import org.taltanex.chat.data.devices.DeviceItem
import org.taltanex.chat.data.devices.DevicesRepository
import org.taltanex.chat.data.devices.HistoryEstimate
import org.taltanex.chat.data.devices.HistoryProgress
import org.taltanex.chat.data.devices.SampleDevices
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.IceTextLink
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.PillSelect
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.Title
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceAppearance
import org.taltanex.chat.ui.theme.IceChatTheme
import org.taltanex.chat.ui.theme.IcePalettes

internal val previewState = DevicesState(
    false,
    SampleDevices.list,
    DeviceAllowance(2, 3, true, "free"),
)

/**
 * Maps the device-specific error cases to text the user can read;
 * everything else goes through [friendlyError].
 */
fun devicesError(e: Throwable): String = when {
    // Both the exception type and its reason must match; an Invalid exception with any other
    // reason falls through to friendlyError.
    e is IceException.Invalid && e.reason == "last_full_device" ->
        "This is your last phone. Link another phone first, or delete your account."
    e is IceException.Refused && e.code == "device_limit" ->
        "You've reached your licence's device limit. Remove one or upgrade."
    else -> friendlyError(e)
}

/** Settings screen listing the account's devices; see [DevicesRepository]. */
@Composable
fun DevicesScreen(
    onBack: () -> Unit,
    onLinkDevice: () -> Unit,
) {
    val repo = core().devicesRepo
    // remember keeps one view model across recompositions, so its state flows are not rebuilt each
    // time.
    val vm = remember { DevicesViewModel(repo, ::devicesError) }
    val scope = rememberCoroutineScope()

    // Load once, then follow the repository's changes.
    LaunchedEffect(Unit) {
        vm.load()
        // collect suspends for as long as the effect runs, so each repository change triggers
        // another load until the screen leaves composition.
        repo.changes.collect { vm.load() }
    }

    val state by vm.state.collectAsState()
    val history by vm.history.collectAsState()
    BackHandler(onBack = onBack)
    DevicesContent(
        state = state,
        history = history,
        onBack = onBack,
        onLinkDevice = onLinkDevice,
        onRename = { name -> scope.launch { vm.rename(name) } },
        onRemove = { device -> scope.launch { vm.remove(device) } },
        onSendHistory = { device -> scope.launch { vm.sendHistory(device) } },
        onCancelHistory = { scope.launch { cancelHistoryOf(vm) } },
        onDismissHistory = DismissHistoryAction(vm),
        onClearError = vm::clearError,
    )
}

// Devices settings screen: header, history banner, allowance card and device list,
// plus the per-device sheet, rename, remove/unlink and last-phone modals.
@Composable
fun DevicesContent(
    state: DevicesState,
    history: HistoryProgress?,
    onBack: () -> Unit,
    onLinkDevice: () -> Unit,
    onRename: (String) -> Unit,
    onRemove: (DeviceItem) -> Unit,
    onSendHistory: (DeviceItem) -> Unit,
    onCancelHistory: () -> Unit,
    onDismissHistory: () -> Unit,
    onClearError: () -> Unit,
) {
    // Device whose action sheet is open, with null meaning closed; tapping a card sets it, and
    // every sheet action clears it first so the sheet never stays under the dialog it opens.
    var sheetFor by remember { mutableStateOf<DeviceItem?>(null) }
    var renaming by remember { mutableStateOf(false) }
    // Device waiting for confirmation, shared by remove and unlink because the confirm dialog
    // picks its wording from thisDevice.
    var removing by remember { mutableStateOf<DeviceItem?>(null) }
    // Shown instead of the unlink confirmation when this device is the account's last phone.
    var lastPhoneInfo by remember { mutableStateOf(false) }

    IceBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            IceTextLink("\u2039 Back", onClick = onBack)
            Title("Devices")
            // A null history hides the banner entirely, so the caller controls its lifetime,
            // including after its Close button is tapped.
            if (history != null) {
                HistoryBanner(history, onCancel = onCancelHistory, onDismiss = onDismissHistory)
            }
            AllowanceCard(state.allowance, state.canManage, onLinkDevice)
            // Tapping the error text calls onClearError, the only way to dismiss it on this
            // screen.
            state.error?.let {
                Text(it, color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClearError))
            }

            SectionLabel("Your devices", Modifier.padding(top = 4.dp))
            // The spinner appears above any devices already in state rather than replacing them,
            // because the list below renders whatever the loading flag says.
            if (state.loading) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Spinner()
                }
            }
            // Each card's click lambda captures its own device, so the sheet opens for exactly the
            // tapped item.
            state.devices.forEach { d -> DeviceCard(d) { sheetFor = d } }

            Text(
                "Every device has its own keys. Phones and tablets can link and remove devices; web devices can only unlink themselves.",
                color = Ice.dim,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }

    // Per-device sheet.
    sheetFor?.let { d ->
        IceModal(true, title = d.title, onClose = { sheetFor = null }) {
            Text("${d.platformLabel} \u00B7 Device ${d.deviceNo} \u00B7 ${DevicesText.lastActive(d.lastActiveAt)}", color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Cases are checked in order: this device gets rename and unlink; another device
                // gets history and remove only if the account can manage and the device is
                // removable; anything else gets an explanation. Because thisDevice is tested
                // first, this device never offers send-history even when canManage is true.
                if (d.thisDevice) {
                    SettingsRow("Rename this device", onClick = { sheetFor = null; renaming = true })
                    // When state.lastPhone is true, unlinking this device shows the last-phone
                    // notice instead, so the confirm dialog never opens for it.
                    SettingsRow("Unlink this device", labelColor = Ice.danger, onClick = {
                        sheetFor = null
                        if (state.lastPhone) lastPhoneInfo = true else removing = d
                    })
                } else if (state.canManage && d.canRemove) {
                    // The sheet closes before onSendHistory runs, and transfer progress comes back
                    // to this screen only through the history parameter.
                    SettingsRow(
                        "Send message history", "Last 30 days, without photos and files",
                        onClick = { sheetFor = null; onSendHistory(d) },
                    )
                    SettingsRow("Remove device", labelColor = Ice.danger, onClick = { sheetFor = null; removing = d })
                } else {
                    Text("Only a phone or tablet on your account can remove this device.", color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        }
    }

    if (renaming) {
        // The dialog starts from the current device's name, or empty when the state has no current
        // device, in which case Save stays disabled until text is typed.
        RenameDeviceModal(state.thisDevice?.name ?: "", onClose = { renaming = false }, onSave = onRename)
    }

    // Title, message and button text all switch on thisDevice: this device reads as unlink with a
    // fixed warning, while any other device reads as remove with text from
    // DevicesText.removeConfirm.
    removing?.let { d ->
        IceModal(true, title = if (d.thisDevice) "Unlink this device" else "Remove device", onClose = { removing = null }) {
            Text(
                if (d.thisDevice)
                    "This device will be signed out and its chats deleted from it. Your other devices keep everything."
                else DevicesText.removeConfirm(d.title),
                color = Ice.text, fontSize = 14.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(16.dp))
            IceButton(
                if (d.thisDevice) "Unlink" else "Remove",
                onClick = { removing = null; onRemove(d) },
                kind = IceButtonKind.Danger, size = IceButtonSize.Md,
            )
        }
    }

    // The notice is always composed and shown through its visible flag, unlike the other dialogs,
    // which enter composition only while their state is set.
    InfoModal(
        open = lastPhoneInfo,
        title = "Last phone",
        text = "This is your last phone. Link another phone first, or delete your account.",
        onClose = { lastPhoneInfo = false },
    )
}

@Composable
fun HistoryBanner(
    p: HistoryProgress,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A non-null error changes only the border tint to the danger colour; the progress fill below
    // always uses Ice.accent.
    val accent = if (p.error == null) Ice.accent else Ice.danger
    // The banner text is also set as the card's content description, so accessibility services
    // read the same status that is shown on screen.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Ice.card.copy(alpha = 0.85f))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics { contentDescription = DevicesText.banner(p) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A finished run shows a green check when error is null and a red warning otherwise;
            // an unfinished one shows the spinner instead.
            if (p.finished) {
                IceIcon(
                    if (p.error == null) IceIcons.check else IceIcons.warning,
                    size = 16.dp,
                    tint = if (p.error == null) Ice.success else Ice.danger,
                )
            } else {
                Spinner(size = 14.dp)
            }
            // weight(1f) gives the text the leftover width so it wraps, which keeps the action
            // pinned at the end of the row.
            Text(
                DevicesText.banner(p),
                color = Ice.text,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                modifier = Modifier.weight(1f),
            )
            // The label and the callback both switch on p.finished, so Close always calls
            // onDismiss and Cancel always calls onCancel.
            Text(
                if (p.finished) "Close" else "Cancel",
                color = Ice.soft,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                modifier = Modifier
                    .clip(CircleShape)
                    .then(if (p.finished) Modifier.clickable(role = Role.Button, onClick = onDismiss) else Modifier.clickable(role = Role.Button, onClick = onCancel))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        // The track and bar are dropped once finished, so the card shrinks to the single row.
        if (!p.finished) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(Ice.line),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill fraction is percent / 100, so 40 fills 0.4 of the track; percent is
                // expected to lie between 0 and 100.
                Box(
                    Modifier
                        .fillMaxWidth(p.percent / 100f)
                        .height(3.dp)
                        .clip(CircleShape)
                        .background(Ice.accent)
                )
            }
        }
    }
}

// ── Local primitives ───────────────────────────────────────────────────

@Composable
private fun Pill(text: String, color: Color) {
    // Order matters: the text is clipped to a circle, then given a border in the same color at
    // half opacity, and the padding is applied inside that border.
    Text(
        text,
        Modifier
            .clip(CircleShape)
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 14.sp,
    )
}

// ── Rename ─────────────────────────────────────────────────────────────

@Composable
private fun RenameDeviceModal(
    current: String,
    onClose: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The draft is seeded from current only once, so a new current does not reset text the user is
    // already editing.
    var name by remember { mutableStateOf(current) }
    // The modal is always open; the caller shows or hides it by composing this function or not.
    IceModal(
        open = true,
        title = "Rename this device",
        onClose = onClose,
    ) {
        Text(
            "Your other devices see this name. It's end-to-end encrypted.",
            color = Ice.dim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Device names are capped at 64 characters
        IceInput(name, { name = it.take(64) }, label = "Device name", placeholder = "Pixel 9")
        Spacer(Modifier.height(16.dp))
        // The action buttons sit in the body; weight(1f) on each makes them
        // equal width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IceButton(
                "Cancel",
                onClick = onClose,
                kind = IceButtonKind.Ghost,
                size = IceButtonSize.Md,
                modifier = Modifier.weight(1f),
            )
            // Whitespace-only names disable Save, but the name is not trimmed, so " Pixel " is
            // saved as typed. onClose runs before onSave, which receives the name captured at the
            // time of the tap.
            IceButton(
                "Save",
                onClick = { onClose(); onSave(name) },
                enabled = name.isNotBlank(),
                size = IceButtonSize.Md,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// ── Allowance card ──────────────────────────────────────────────────────────

@Composable
private fun AllowanceCard(
    allowance: DeviceAllowance?,
    canManage: Boolean,
    onLink: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all the width the icon leaves, so the icon stays at
            // the row's right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    allowance?.let { DevicesText.allowance(it) } ?: "Devices",
                    color = Ice.text, fontSize = 18.sp, fontWeight = FontWeight.Light, lineHeight = 24.sp,
                )
                // With no allowance this Text is still composed, just with empty text.
                Text(
                    allowance?.let { "On ${DevicesText.tierName(it.tier)}" } ?: "",
                    color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
            IceIcon(IceIcons.phone, size = 22.dp, tint = Ice.soft)
        }
        Spacer(Modifier.height(12.dp))
        // A caller without manage rights sees only instructions that point to the phone, and no
        // link button is composed.
        if (!canManage) {
            Text(
                "Link new devices from your phone: Settings \u2192 Devices \u2192 Link new device.",
                color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp,
            )
        } else {
            // The warning shows only when the allowance is known and full, because a null
            // allowance makes the test false.
            if (allowance?.full == true) {
                Text(
                    DevicesText.limitReached(allowance),
                    color = Ice.danger, fontSize = 12.sp, lineHeight = 17.sp,
                )
                // The gap is added only with the warning, so the button sits directly under the
                // spacer otherwise.
                Spacer(Modifier.height(8.dp))
            }
            // Enabled uses the reverse of the warning's test, so a null allowance leaves the
            // button enabled and only a known full allowance disables it.
            IceButton(
                text = "Link new device",
                onClick = onLink,
                kind = IceButtonKind.Ghost,
                size = IceButtonSize.Md,
                enabled = allowance?.full != true,
                icon = IceIcons.qr,
            )
        }
    }
}

// Web sessions show a laptop; every other platform shows a phone.
private fun platformIcon(p: String): IceIconDef =
    if (p.lowercase() == "web") IceIcons.laptop else IceIcons.phone

/** One device as a glass card: platform icon, title, platform/last-active line and status pills. */
@Composable
private fun DeviceCard(d: DeviceItem, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), d.thisDevice, onClick, PaddingValues(14.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Clipping comes before background so the fill follows the circle, and the border is
            // given the same CircleShape so its outline matches the 40dp disc.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Ice.surface)
                    .border(1.dp, Ice.accent.copy(alpha = 0.4f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is chosen by platformIcon from d.platform, and its content description
                // reuses platformLabel so screen readers announce the platform.
                IceIcon(
                    platformIcon(d.platform),
                    size = 20.dp,
                    tint = Ice.soft,
                    contentDescription = d.platformLabel,
                )
            }
            // The weight of 1f gives this column all leftover width, which keeps the chevron
            // pinned to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    d.title,
                    color = Ice.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
                // The current device reads as, for example, "Android · Active now" and never calls
                // DevicesText.lastActive; any other device shows lastActiveAt formatted by that
                // call.
                Text(
                    d.platformLabel + " \u00b7 " +
                        (if (d.thisDevice) "Active now" else DevicesText.lastActive(d.lastActiveAt)),
                    color = Ice.dim,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                // The two checks are independent, so a device can show both pills, one or none,
                // and the padded row stays in the layout even when empty.
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (d.thisDevice) Pill("This device", Ice.success)
                    if (d.holdsAccountKey) Pill("Can add devices", Ice.soft)
                }
            }
            Text("\u203a", color = Ice.dim, fontSize = 16.sp)
        }
    }
}

// -- Transfer history --------------------------------------------------------

/** GlassCard transfer-history picker + IceToggle for media. */
@Composable
internal fun LinkHistoryChoice(
    state: LinkChoiceState,
    onDays: (Int?) -> Unit,
    onIncludeMedia: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "Transfer message history",
            color = Ice.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Your messages are packed on this phone, encrypted with fresh keys and sent to the new device. Frozen Chat servers only see encrypted files that expire in 7 days.",
            color = Ice.dim,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        // In the pill selector below, a null day count is encoded as "none". toIntOrNull turns
        // "none" back into null, so picking that pill calls onDays(null), while a value such as
        // "30" comes back as 30.
        Spacer(Modifier.height(12.dp))
        // Days selector
        PillSelect(
            options = DevicesText.historyOptions.map { (days, label) ->
                PillOption(value = days?.toString() ?: "none", label = label)
            },
            value = state.days?.toString() ?: "none",
            onChange = { onDays(it.toIntOrNull()) },
            size = org.taltanex.chat.ui.components.PillSize.Sm,
        )
        // Include photos & files toggle (only when days != null)
        if (state.days != null) {
            // This spacer, the media row and the estimate appear only when days is non-null, so
            // choosing "none" shrinks the card to the heading, text and selector.
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the label column all width the toggle doesn't need, so the
                // toggle sits at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Include photos and files",
                        color = Ice.text,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // Null unless media is switched on and an estimate exists, in which case no
                    // size line is drawn; otherwise the formatted size gets its first character
                    // uppercased.
                    val mediaBytesTotal = if (state.includeMedia) state.estimate?.mediaBytes else null
                    mediaBytesTotal?.let { bytes ->
                        Text(
                            text = DevicesText.size(bytes)
                                .replaceFirstChar { it.uppercase() },
                            color = Ice.dim,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
                // Only reports the flipped value; the switch shows state.includeMedia, so it stays
                // put until the caller updates state.
                IceToggle(
                    checked = state.includeMedia,
                    onCheckedChange = onIncludeMedia,
                    contentDescription = "Include photos and files",
                )
            }
            // Size estimate line
            state.estimate?.let {
                Spacer(Modifier.height(8.dp))
                // Requires state.choice to be non-null whenever an estimate is present; the !!
                // throws otherwise.
                Text(
                    text = DevicesText.estimate(it, state.choice!!),
                    color = Ice.dim,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/**
 * Ice palette wrapper; the glacier preview below differs only in palette.
 */
@Composable private fun DevicesDarkPreview() = IceChatTheme(IceAppearance(IcePalettes.ice)) {
    DevicesScreen(onBack = {}, onLinkDevice = {})
}

@Composable private fun DevicesGlacierPreview() = IceChatTheme(IceAppearance(IcePalettes.glacier)) {
    DevicesScreen(onBack = {}, onLinkDevice = {})
}

// ── Link & history sync surfaces ──────────────────────────────────────────────
// Sample of the link-history choice and the progress banners, with fixed data.

@Composable
internal fun LinkSample() {
    // 12dp spacing separates the three stacked samples, drawn on the theme's Ice.bg colour.
    Column(
        modifier = Modifier
            .background(Ice.bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The callbacks ignore input, so the 30-day and media choices stay fixed.
        LinkHistoryChoice(
            state = LinkChoiceState(
                days = 30,
                includeMedia = true,
                estimate = HistoryEstimate(12L, 1_200L, 1_288_490_189L),
            ),
            onDays = {},
            onIncludeMedia = {},
        )
        HistoryBanner(
            p = HistoryProgress(false, 34L, 100L),
            onCancel = {},
            onDismiss = {},
        )
        // Same total of 100 as above, but progress equals total, with two further arguments.
        HistoryBanner(
            p = HistoryProgress(false, 100L, 100L, true, 1_200L),
            onCancel = {},
            onDismiss = {},
        )
    }
}

@Composable private fun LinkDarkPreview() = IceChatTheme(IceAppearance(IcePalettes.ice)) { LinkSample() }

@Composable private fun LinkGlacierPreview() = IceChatTheme(IceAppearance(IcePalettes.glacier)) { LinkSample() }
