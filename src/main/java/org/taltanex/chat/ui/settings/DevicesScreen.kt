/*
 * Renders the device management settings page from a DevicesState and an optional HistoryProgress,
 * and passes every user action up through callbacks instead of changing any data itself.
 * DevicesContent holds only short-lived UI state: which device's action sheet is open, whether the
 * rename dialog shows, which device awaits removal confirmation, and whether the last-phone notice
 * is visible. A tap on a DeviceCard opens the sheet, and each sheet action closes it before
 * opening a follow-up dialog or calling a callback. Private helpers draw the history progress
 * banner, the allowance card with its fill bar, each device card and the rename dialog.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.taltanex.chat.data.devices.DeviceItem
import org.taltanex.chat.data.devices.HistoryProgress
import org.taltanex.chat.ui.chats.MenuRow
import org.taltanex.chat.ui.components.Button
import org.taltanex.chat.ui.components.ButtonStyle
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.IceTextField
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.groups.ConfirmModal
import org.taltanex.chat.ui.groups.PageHeader
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.IceRadius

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
            PageHeader("Devices", onBack = onBack)
            // A null history hides the banner entirely, so the caller controls its lifetime,
            // including after the OK button is tapped.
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
        IceModal(true, title = d.title, onDismiss = { sheetFor = null }) {
            Text("${d.platformLabel} \u00B7 Device ${d.deviceNo} \u00B7 ${DevicesText.lastActive(d.lastActiveAt)}", color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Cases are checked in order: this device gets rename and unlink; another device
                // gets history and remove only if the account can manage and the device is
                // removable; anything else gets an explanation. Because thisDevice is tested
                // first, this device never offers send-history even when canManage is true.
                if (d.thisDevice) {
                    MenuRow(IceIcons.edit, "Rename this device", onClick = { sheetFor = null; renaming = true })
                    // When state.lastPhone is true, unlinking this device shows the last-phone
                    // notice instead, so the confirm dialog never opens for it.
                    MenuRow(IceIcons.block, "Unlink this device", destructive = true, onClick = {
                        sheetFor = null
                        if (state.lastPhone) lastPhoneInfo = true else removing = d
                    })
                } else if (state.canManage && d.canRemove) {
                    // The sheet closes before onSendHistory runs, and transfer progress comes back
                    // to this screen only through the history parameter.
                    MenuRow(
                        IceIcons.download, "Send message history", "Last 30 days, without photos and files",
                        onClick = { sheetFor = null; onSendHistory(d) },
                    )
                    MenuRow(IceIcons.block, "Remove device", destructive = true, onClick = { sheetFor = null; removing = d })
                } else {
                    Text("Only a phone or tablet on your account can remove this device.", color = Ice.dim, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        }
    }

    if (renaming) {
        // The dialog starts from the current device's name, or empty when the state has no current
        // device, in which case Save stays disabled until text is typed.
        RenameDeviceModal(state.thisDevice?.name ?: "", onDismiss = { renaming = false }, onRename = onRename)
    }

    // Title, message and button text all switch on thisDevice: this device reads as unlink with a
    // fixed warning, while any other device reads as remove with text from
    // DevicesText.removeConfirm.
    removing?.let { d ->
        ConfirmModal(
            true,
            title = if (d.thisDevice) "Unlink this device" else "Remove device",
            message = if (d.thisDevice)
                "This device will be signed out and its chats deleted from it. Your other devices keep everything."
            else DevicesText.removeConfirm(d.title),
            confirmText = if (d.thisDevice) "Unlink" else "Remove",
            onDismiss = { removing = null },
            onConfirm = { onRemove(d) },
        )
    }

    // The notice is always composed and shown through its visible flag, unlike the other dialogs,
    // which enter composition only while their state is set.
    InfoModal(
        visible = lastPhoneInfo,
        title = "Last phone",
        message = "This is your last phone. Link another phone first, or delete your account.",
        onDismiss = { lastPhoneInfo = false },
    )
}

@Composable
private fun HistoryBanner(history: HistoryProgress, onCancel: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The percentage is truncated, so a fraction of 0.999 shows 99% and 100% appears only at
    // exactly 1.0.
    val percent = (history.fraction * 100).toInt()
    // Only Export and Upload show a percentage; the three terminal phases show fixed text.
    val title = when (history.phase) {
        HistoryProgress.Phase.Export -> "Preparing message history\u2026 $percent%"
        HistoryProgress.Phase.Upload -> "Uploading message history\u2026 $percent%"
        HistoryProgress.Phase.Done -> "Message history sent"
        HistoryProgress.Phase.Error -> "Message history failed"
        HistoryProgress.Phase.Canceled -> "Message history canceled"
    }
    Row(
        Modifier.fillMaxWidth()
            .clip(IceRadius.md)
            .background(Ice.surface)
            .then(modifier)
            .clickable { }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Ice.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Terminal phases offer OK, which calls onDismiss, and running phases offer Cancel, which
        // calls onCancel, so the two callbacks never appear together.
        when (history.phase) {
            HistoryProgress.Phase.Done, HistoryProgress.Phase.Error, HistoryProgress.Phase.Canceled -> {
                Text("OK", color = Ice.accent2, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp))
            }
            else -> {
                Text("Cancel", color = Ice.dim, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onCancel).padding(4.dp))
            }
        }
    }
}

@Composable
private fun RenameDeviceModal(name: String, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    // remember has no key, so the name is read once when the dialog enters composition, and later
    // changes to name do not reset what the user has typed.
    var value by remember { mutableStateOf(name) }
    IceModal(true, title = "Rename this device", onDismiss = onDismiss) {
        val focus = remember { FocusRequester() }
        // LaunchedEffect(Unit) requests focus once when the dialog appears, and runCatching keeps
        // a failed request, such as one made before the field is attached, from throwing.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        IceTextField(
            value = value, onValueChange = { value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            placeholder = "Device name", singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Button(onClick = onDismiss, style = ButtonStyle.Ghost) { Text("Cancel") }
            Spacer(Modifier.width(8.dp))
            // The text is passed on exactly as typed, including surrounding spaces; only an empty
            // or whitespace-only value keeps Save disabled.
            Button(onClick = { onRename(value) }, enabled = value.isNotBlank()) { Text("Save") }
        }
    }
}

@Composable
private fun AllowanceCard(a: DeviceAllowance, canManage: Boolean, onLink: () -> Unit) {
    val r = IceRadius.md
    val border = Ice.strongBorder
    // Share of the allowance in use, for example 3 of 5 devices gives 0.6, which fills 60% of the
    // bar.
    val fill = a.current.toFloat() / a.allowance.toFloat()
    Column(
        Modifier.fillMaxWidth()
            .clip(r)
            .border(1.dp, border, r)
            .background(Ice.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(DevicesText.allowanceLabel(a), color = Ice.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            val rr = IceRadius.pill
            Button(
                onClick = onLink, enabled = canManage && a.canLinkMore,
                modifier = Modifier.clip(rr), style = ButtonStyle.Primary, height = 34.dp,
            ) { Text(DevicesText.linkBtn(a)) }
        }
        Box(Modifier.fillMaxWidth().height(5.dp).clip(IceRadius.pill).background(Ice.surface)) {
            // The fill is clamped to the range 0 to 1, so a count above the allowance draws a full
            // bar instead of overflowing; for example, 6 of 5 gives 1.2, which is clamped to 1.
            Box(Modifier.fillMaxWidth(fill.coerceIn(0f, 1f)).fillMaxSize().background(
                Brush.horizontalGradient(listOf(Ice.accentA, Ice.accentB)),
            ))
        }
        Text(DevicesText.profileLine(a), color = Ice.dim, fontSize = 11.sp)
        if (!canManage) {
            Text("Only a phone or tablet on your account can link new devices.", color = Ice.dim, fontSize = 11.sp)
        }
    }
}

@Composable
private fun DeviceCard(d: DeviceItem, onClick: () -> Unit) {
    val shape = IceRadius.md
    // This device is highlighted with its own border colour and the accent fill, while every other
    // device uses the standard border and surface2.
    val borderColor = if (d.thisDevice) Color(0x4DCCFEE9) else Ice.strongBorder
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .border(1.dp, borderColor, shape)
            .background(if (d.thisDevice) Ice.accent else Ice.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Platform mark rendered as a small badge.
        Box(
            Modifier.size(38.dp)
                .clip(IceRadius.pill)
                .background(Ice.surface3)
                .border(1.dp, Ice.strongBorder, IceRadius.pill),
            contentAlignment = Alignment.Center,
        ) {
            // Matching is exact and case-sensitive, and any platform string not listed falls back
            // to "?".
            val initials = when (d.platform) {
                "ios" -> "]["
                "android" -> "A"
                "windows" -> "W"
                "web" -> "W"
                else -> "?"
            }
            Text(initials, color = Ice.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // This device gets a suffix on its title, and maxLines = 1 truncates long names
            // instead of wrapping them.
            val titleText = if (d.thisDevice) "${d.title}  \u00B7  This device" else d.title
            Text(titleText, color = Ice.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text("${d.platformLabel}  \u00B7  ${DevicesText.lastActive(d.lastActiveAt)}", color = Ice.dim, fontSize = 11.sp)
            // A third dim line shows the device's key details, as formatted by
            // DevicesText.cryptoLine.
            Text(DevicesText.cryptoLine(d), color = Ice.dim, fontSize = 10.sp)
        }
    }
}
