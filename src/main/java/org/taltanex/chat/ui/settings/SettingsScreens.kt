/*
 * Builds the Compose settings screens: the Settings hub, the blocked-contacts page and the flow
 * for linking a new device. SettingsTab keeps its data in remembered states that four concurrent
 * loaders fill, and it reruns all of them whenever the `reload` counter changes. It swaps itself
 * for a full-screen sub-page by returning early, and it composes its modals after the main column
 * so they draw on top. BlockedContactsScreen loads the list once per retry and removes each
 * unblocked row locally. LinkNewDeviceScreen moves through LinkState from Scanning to Confirm to
 * Waiting, and ends in Linked or Failed; only the effect keyed on that state makes the actual link
 * call.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.Device
import org.taltanex.chat.core.IceException
import org.taltanex.chat.core.License
import org.taltanex.chat.data.Core
import org.taltanex.chat.ui.components.EmptyState
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.IceScreen
import org.taltanex.chat.ui.components.IceTextLink
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.QrScanner
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Snowflake
import org.taltanex.chat.ui.components.Spinner
import org.taltanex.chat.ui.components.StatChip
import org.taltanex.chat.ui.components.Title
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.subtitle
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont
import org.taltanex.chat.ui.title

/**
 * The existing comment on `timer` says the pref stores one of these values. Renaming a value here
 * therefore leaves any previously saved pref matching no option.
 */
internal val TIMER_OPTIONS =
    listOf(PillOption("off", "Off"), PillOption("1h", "1h"), PillOption("1d", "1d"),
        PillOption("1w", "1w"), PillOption("4w", "4w"))

/** Capitalise a platform string for display. */
fun platformName(p: String): String = when (p.lowercase()) {
    "android" -> "Android"
    "ios" -> "iOS"
    "web" -> "Web"
    else -> p.replaceFirstChar { it.uppercase() }
}

/** Human-readable size for a megabyte count. */
private fun fileSize(mb: Int): String = when {
    // Whole gigabytes print with no decimals: 2048 gives "2 GB".
    mb >= 1024 && mb % 1024 == 0 -> "${mb / 1024} GB"
    // Other sizes from 1024 up get one decimal: 1536 gives "1.5 GB". String.format uses the
    // default locale, so some devices print "1,5 GB". Anything under 1024, including 0, falls
    // through to the MB branch: 500 gives "500 MB".
    mb >= 1024 -> String.format("%.1f GB", mb / 1024f)
    else -> "$mb MB"
}

/**
 * `SettingsTab` — the Settings hub.
 * Profile header, Licence, and the Account, Notifications, Privacy, Devices, Stickers and About sections,
 * driven by the client calls and the local [AppPrefs] prefs.
 */
@Composable
fun SettingsTab(onLinkDevice: () -> Unit, onEditProfile: () -> Unit, onDevices: () -> Unit = {}) {
    // core() and the prefs are looked up on every recomposition. Only the states wrapped in
    // remember below survive across recompositions.
    val core = core()
    val prefs = AppPrefs.of(LocalContext.current)
    val scope = rememberCoroutineScope()
    // Read once, at first composition. runCatching turns a failing call into null, and the header
    // then shows "Your account" until a username is confirmed through the modal below.
    val username = remember { mutableStateOf(runCatching { core.client.username() }.getOrNull()) }
    val confirmUsername = remember { mutableStateOf(false) }
    val blockedCount = remember { mutableStateOf<Int?>(null) }
    // Also read once. A null result makes the header fall back to the username line, for example
    // "@alice" for both lines.
    val me = remember { mutableStateOf(runCatching { core.client.myProfile() }.getOrNull()) }
    // Track our own profile by comparing account ids.
    val myId = remember { core.client.account()?.accountId }
    // Keyed on Unit, so the event collection starts once and runs until SettingsTab leaves
    // composition. It gets the `me` state and myId, not the other states.
    LaunchedEffect(Unit) { core.events.collect(ProfileUpdateCollector<Unit>(myId, this, core, me)) }

    // license and licenseError both null is the "loading" case in LicenceCard. license null with
    // an error set is the "failed" case.
    val license = remember { mutableStateOf<License?>(null) }
    val licenseError = remember { mutableStateOf<String?>(null) }
    // Null until the first load, which the devices card shows as "Loading…".
    val devices = remember { mutableStateOf<List<Device>?>(null) }
    // privacy, saved on the server
    val readReceipts = remember { mutableStateOf(true) }
    // Both privacy flags start as true and show that value until loadPrivacy replaces them.
    val typing = remember { mutableStateOf(true) }
    // Privacy edits report their failure here.
    val privacyError = remember { mutableStateOf<String?>(null) }

    // Bump to re-run the reload below.
    var reload by remember { mutableIntStateOf(0) }

    // Local privacy prefs.
    val screen = prefs.screenSecurity.collectAsState()
    // These prefs are StateFlow-backed, so toggling one recomposes this screen without any reload.
    val keyboard = prefs.incognitoKeyboard.collectAsState()
    val relay = prefs.alwaysRelayCalls.collectAsState()
    // Holds a TIMER_OPTIONS value such as "1d". A value not in that list matches no option.
    val timer = prefs.defaultTimer.collectAsState()

    // A non-null value opens InfoModal with that entry's title and text. Closing the modal sets
    // the value back to null.
    val info = remember { mutableStateOf<Info?>(null) }
    // A plain Boolean delegate. RedeemModal reads it as its `open` flag, and because RedeemModal
    // returns before remembering anything when closed, each opening starts fresh.
    var redeemOpen by remember { mutableStateOf(false) }
    // RecoveryPinModal is driven by this flag. AccountRows gets the state object itself so that it
    // can set the flag.
    val pinOpen = remember { mutableStateOf(false) }

    // Every change to `reload` cancels the previous run, including its child launches, and starts
    // all four loads again. The children run concurrently, so a slow licence call does not hold
    // back the device or privacy data.
    LaunchedEffect(reload) {
        launch { loadLicense(core, license, licenseError) }
        launch { loadDevices(core, devices) }
        launch { loadBlockedCount(core, blockedCount) }
        launch { loadPrivacy(core, readReceipts, typing) }
    }

    // Full-screen sub-pages.
    val appearance = rememberSaveable { mutableStateOf(false) }
    // The early return skips the rest of this function while the sub-page is open, including the
    // modals and the states declared below. States remembered above the return keep their values.
    // rememberSaveable lets the open sub-page survive configuration changes.
    if (appearance.value) { AppearanceScreen(onBack = { appearance.value = false }); return }
    val blockedList = rememberSaveable { mutableStateOf(false) }
    if (blockedList.value) {
        // Bumping `reload` on the way back refreshes the blocked count, along with the other three
        // loads, after any unblocking done on that page.
        BlockedContactsScreen(onBack = { blockedList.value = false; reload++ }); return
    }

    IceBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each section below follows the same pattern: a SectionLabel with 12dp top padding,
            // then a card. The padding adds to the Column's 12dp spacing.
            SettingsTitle("Settings")

            // A username "alice" shows as "@alice". With no username, the line reads "Your
            // account".
            val name = username.value?.let { "@$it" } ?: "Your account"
            // The profile name wins when one is loaded. Otherwise the same text appears on both
            // header lines.
            val profileName = me.value?.name ?: name
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = onEditProfile,
            ) {
                Text(profileName, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(name, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
            }

            // The state object itself is passed, so the row can open the Appearance sub-page that
            // the early return above shows.
            RowsCard { AppearanceRow(appearance) }

            SectionLabel("Licence", Modifier.padding(top = 12.dp))
            // Receives the raw states' current values. LicenceCard decides between spinner, error
            // and stats from the license/error pair alone.
            LicenceCard(
                license = license.value,
                error = licenseError.value,
                deviceCount = devices.value?.size,
                onRedeem = { redeemOpen = true },
                onBuy = { info.value = Info.BuyKey },
                onRetry = { reload++ },
            )

            SectionLabel("Account", Modifier.padding(top = 12.dp))
            // Gets the pin, username, confirm and info states so its rows can open the modals
            // rendered at the bottom of this function.
            RowsCard { AccountRows(pinOpen, username, confirmUsername, info, name) }

            SectionLabel("Notifications", Modifier.padding(top = 12.dp))
            // Notification rows work only from local prefs and take no server state here.
            RowsCard { NotificationRowsSection(prefs) }

            SectionLabel("Privacy", Modifier.padding(top = 12.dp))
            // SettingsRowsCardContent returns a function that is then invoked with `this`, the
            // RowsCard receiver. It is handed the blocked-list flag, the privacy states, the error
            // holder and the scope, which savePrivacy needs.
            RowsCard { SettingsRowsCardContent(blockedList, prefs, privacyError, scope, core, readReceipts, typing, blockedCount, screen, keyboard, relay, timer)(this) }

            SectionLabel("Devices", Modifier.padding(top = 12.dp))
            // The license state is passed as well, presumably for device-limit display.
            RowsCard { DevicesRowsCardContent(onDevices, devices, license, onLinkDevice)(this) }

            StickerSettingsSection()

            SectionLabel("About", Modifier.padding(top = 12.dp))
            // Both About cards write into `info`, so any row there can open the shared InfoModal.
            RowsCard { AboutRows(info) }
            RowsCard { LegalRows(info) }
        }
    }

    // Composed only while `info` is set. The modal is always passed open = true, and closing it
    // clears the state instead.
    info.value?.let { i ->
        InfoModal(true, i.title, i.text) { info.value = null }
    }

    // Redeem modal. On success the redeemed licence replaces the current one.
    RedeemModal(redeemOpen, onClose = { redeemOpen = false }, onRedeemed = { result ->
        license.value = result; licenseError.value = null; reload++
    })

    // Like the other modals, it is composed after the main column and is skipped entirely while a
    // sub-page is shown.
    RecoveryPinModal(pinOpen.value, onClose = { pinOpen.value = false })

    // Create-username confirm; the chosen name is shown once confirmed.
    UsernameConfirmModal(confirmUsername.value, onClose = { confirmUsername.value = false }) { confirmed -> username.value = confirmed }

}

/**
 * Applies the new values at once and rolls them back if the server rejects them.
 */
internal fun savePrivacy(
    scope: CoroutineScope,
    readReceipts: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    privacyError: MutableState<String?>,
    core: Core,
    r: Boolean,
    t: Boolean,
) {
    // The old values are captured before the optimistic write, so a rollback restores what the
    // user saw before this edit.
    val oldR = readReceipts.value; val oldT = typing.value
    // The new values show in the UI immediately. Clearing the error removes the message from any
    // earlier failed attempt.
    readReceipts.value = r; typing.value = t; privacyError.value = null
    // Runs in the caller's scope, so the request is tied to the lifetime of the screen that owns
    // that scope.
    scope.launch {
        try {
            // The setter always sends both flags. When toggling only typing, the caller passes the
            // current readReceipts value for r unchanged.
            core.client.setPrivacy(r, t)
        } catch (e: Throwable) {
            // Any failure restores both flags and stores a readable message. For example, turning
            // read receipts off and then failing leaves the switch on again, with the error shown.
            readReceipts.value = oldR; typing.value = oldT; privacyError.value = friendlyError(e)
        }
    }
}

/** Sends the default timer to the server as part of the account's synced settings. */
internal suspend fun setDefaultTimer(core: Core, seconds: Int) = runCatching {
    // Reads the current synced settings and copies them with only defaultExpireTimer changed, so
    // the other fields are written back as read. runCatching captures failures from either call in
    // the returned Result instead of throwing. `seconds` must be non-negative, since toUInt wraps
    // negative numbers.
    core.client.setSyncedSettings(core.client.syncedSettings().copy(defaultExpireTimer = seconds.toUInt()))
}

/**
 * The label becomes only the toggle's content description for accessibility; no visible text is
 * drawn here.
 */
@Composable internal fun Toggle(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    IceToggle(checked = checked, onCheckedChange = onChange, contentDescription = label)
}

/** The blocked contacts, each with an Unblock button. */
@Composable
fun BlockedContactsScreen(onBack: () -> Unit) {
    val core = core()
    val scope = rememberCoroutineScope()
    // Null while loading; a failed load leaves it null and shows errorText with a retry link.
    var blocked by remember { mutableStateOf<List<Conversation>?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var loadAttempt by remember { mutableIntStateOf(0) }
    // Keyed on loadAttempt, so each retry reruns the fetch. A failure never resets `blocked`, so a
    // list that loaded earlier stays visible.
    LaunchedEffect(loadAttempt) {
        runCatching { core.client.blockedContacts() }
            .onSuccess { blocked = it }
            .onFailure { errorText = friendlyError(it) }
    }

    IceScreen {
        // The back link is kept outside the scrolling column so it stays in place while the list
        // scrolls.
        Row(verticalAlignment = Alignment.CenterVertically) { IceTextLink("\u2039 Back", onBack) }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Title("Blocked contacts", "Blocked people can't message or call you.")
            Spacer(Modifier.height(24.dp))
            val list = blocked
            // The error text shows above whatever branch follows. This covers a failed load, and
            // also a failed unblock while the list is showing.
            errorText?.let {
                Text(it, color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(8.dp))
            }
            when {
                // Branch order matters. A null list with an error offers a retry; a null list
                // without one means loading. Retry clears the error first, so the spinner shows
                // while the next attempt runs.
                list == null && errorText != null -> IceTextLink("Try again", onClick = { errorText = null; loadAttempt++ })
                list == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Spinner() }
                // An empty list, either loaded that way or emptied by unblocking, shows the empty
                // state instead of an empty card.
                list.isEmpty() -> EmptyState("No one is blocked")
                else -> RowsCard {
                    // A divider goes only before rows after the first, so three contacts get two
                    // dividers.
                    list.forEachIndexed { i, c ->
                        if (i > 0) RowDivider()
                        SettingsRow(c.title(), c.subtitle(), trailing = {
                            IceButton("Unblock", {
                                // Each tap launches its own request in the screen's scope.
                                scope.launch {
                                    // On success, the contact is removed by equality from the
                                    // current list and any earlier error is cleared. On failure,
                                    // the row stays and the message appears above the list.
                                    runCatching { core.client.setBlocked(c.peer, false) }
                                        .onSuccess { blocked = blocked?.minus(c); errorText = null }
                                        .onFailure { errorText = friendlyError(it) }
                                }
                            }, kind = IceButtonKind.Ghost, size = IceButtonSize.Sm, fullWidth = false)
                        })
                    }
                }
            }
        }
    }
}

@Composable
private fun LicenceCard(
    license: License?,
    error: String?,
    deviceCount: Int?,
    onRedeem: () -> Unit,
    onBuy: () -> Unit,
    onRetry: () -> Unit,
) {
    // One card holds the tier header, the loading/error/stats area, the privacy note and both
    // action buttons.
    GlassCard(Modifier.fillMaxWidth(), true) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "CURRENT TIER",
                    color = Ice.dim,
                    style = iceFont(TextStyle(fontSize = 10.sp, letterSpacing = 0.3.em, lineHeight = 15.sp)),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    (license?.tier ?: "—").uppercase(),
                    color = Ice.soft,
                    style = iceFont(
                        TextStyle(
                            fontSize = 24.sp, fontWeight = FontWeight.ExtraLight,
                            letterSpacing = 0.2.em, lineHeight = 32.sp,
                        )
                    ),
                )
            }
            // The badge appears only once a licence is loaded, so it is absent during loading and
            // after errors.
            if (license != null) StatusBadge(license.status)
        }
        Spacer(Modifier.height(16.dp))
        // license == null is tested before the error. A loaded licence therefore shows its stats
        // even if an error string is also set.
        when {
            license == null && error == null -> {
                Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    Spinner()
                }
            }
            // Only reached with a null licence and a non-null error, so the `?: ""` fallback is
            // never the shown text.
            license == null -> {
                Text(error ?: "", color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(8.dp))
                IceTextLink("Try again", onClick = onRetry)
            }
            else -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    StatChip(
                        IceIcons.phone,
                        (deviceCount?.toString() ?: "–").let { c -> if (license.maxDevices > 0) "$c / ${license.maxDevices}" else c },
                        "Devices",
                        modifier = Modifier.weight(1f),
                    )
                    StatChip(
                        IceIcons.file,
                        fileSize(license.maxFileMb),
                        "Per file",
                        modifier = Modifier.weight(1f),
                    )
                    StatChip(
                        IceIcons.timer,
                        license.validUntil?.take(10) ?: "No expiry",
                        "Valid until",
                        accent = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The note is static and shows in every state of the card.
        Text(
            "Licences are anonymous: keys aren’t linked to any payment or personal details, so Frozen Chat doesn’t know who bought them.",
            color = Ice.dim,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons stay available while loading and after errors. A successful redeem
            // replaces the licence through SettingsTab's onRedeemed.
            IceButton("Redeem key", onClick = onRedeem, size = IceButtonSize.Sm, modifier = Modifier.weight(1f))
            IceButton(
                "Buy key",
                onClick = onBuy,
                kind = IceButtonKind.Ghost,
                size = IceButtonSize.Sm,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// A small bordered pill whose colour and label follow the given status;
// it glows only while the status is "active".
@Composable
private fun StatusBadge(status: String) {
    // "active" and "grace" get their own colours. Any other status string, including unknown ones,
    // uses the danger colour.
    val c = when (status) {
        "active" -> Ice.accent; "grace" -> Ice.soft; else -> Ice.danger
    }
    // The fill and the border both come from the same status colour, at 15% and 50% alpha. The
    // glow is enabled only for "active".
    Box(
        Modifier.iceGlow(CircleShape, enabled = status == "active")
            .clip(CircleShape).background(c.copy(alpha = 0.15f))
            .border(1.dp, c.copy(alpha = 0.5f), CircleShape)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) { Text(status.uppercase(), color = if (status == "active") Ice.soft else if (status == "grace") Ice.soft else Ice.danger, style = iceFont(TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3.em, lineHeight = 15.sp))) }
}

// ---- Licence ------------------------------------------------------------------------------

// Dialog that takes a licence key, redeems it and reports the result.
@Composable
private fun RedeemModal(open: Boolean, onClose: () -> Unit, onRedeemed: (License) -> Unit) {
    // Returning before any remember call discards the key, error and result state when the modal
    // closes, so reopening starts with an empty field.
    if (!open) return
    val core = core()
    val scope = rememberCoroutineScope()
    val keyState = remember { mutableStateOf("") }
    val errState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val doneState = remember { mutableStateOf<License?>(null) }
    // key and err are written directly here. busy and done are read-only views, because
    // redeemModalAction sets them through the state objects it is passed.
    var key by keyState; var err by errState; val busy by busyState; val done by doneState
    // Tapping outside or pressing back does nothing while a redeem is in flight.
    IceModal(
        open = true,
        title = "Redeem key",
        onClose = { if (!busy) onClose() },
    ) {
        // Copying `done` to a local allows the smart cast. A non-null result switches the modal to
        // its success view for good.
        val finished = done
        if (finished != null) {
            // The tier's first letter is uppercased. A licence with no validUntil ends the message
            // with ", with no expiry."
            Text(
                "Key redeemed. Your licence is now ${
                    finished.tier.replaceFirstChar { it.uppercase() }
                }${
                    finished.validUntil?.let { ", valid until ${it.take(10)}." }
                        ?: ", with no expiry."
                }",
            )
            Spacer(Modifier.height(16.dp))
            // Done closes directly. The new licence has already been handed to onRedeemed by then.
            IceButton(text = "Done", onClick = onClose, size = IceButtonSize.Md)
        } else {
            Text(
                "Enter the licence key you received.",
                color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(12.dp))
            IceInput(
                value = key,
                onValueChange = { key = it; err = null },
                placeholder = "Paste or type your key",
                label = "Licence key",
                error = err,
                icon = IceIcons.lock,
                enabled = !busy,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Cancel is disabled while busy, matching the guarded onClose above.
                IceButton(
                    text = "Cancel", modifier = Modifier.weight(1f),
                    kind = IceButtonKind.Ghost, enabled = !busy, size = IceButtonSize.Md, onClick = onClose,
                )
                // Enabled only for a non-blank key; redeemModalAction sends it trimmed.
                IceButton(
                    text = "Redeem", modifier = Modifier.weight(1f),
                    enabled = !key.isBlank(), loading = busy, size = IceButtonSize.Md,
                    onClick = {
                        busyState.value = true; err = null
                        // busy is cleared on both paths so the dialog can be used or closed again.
                        scope.launch { redeemModalAction(core, onRedeemed, keyState, doneState, errState, busyState) }
                    },
                )
            }
        }
    }
}

@Composable
fun LinkNewDeviceScreen(onBack: () -> Unit) {
    // The repository is read on each composition, but the view model below is remembered, so it
    // keeps the repository from the first composition.
    val repo = core().devicesRepo
    // devicesError is passed so the view model formats its errors the same way this screen formats
    // link failures.
    val vm = remember { DevicesViewModel(repo, ::devicesError) }
    val scope = rememberCoroutineScope()
    // Starts in Scanning. Every later state is set by scanner callbacks, buttons or the link
    // effect.
    var state by remember { mutableStateOf<LinkState>(LinkState.Scanning) }
    // Changing this value remounts the scanner through key(), giving it a fresh scan.
    var scanAttempt by remember { mutableIntStateOf(0) } // bump to remount/rearm the scanner
    var wrongCode by remember { mutableStateOf(false) }
    // These three flows come from the view model: the history choice for the new device, any
    // history transfer in progress, and the device state that holds the allowance.
    val linkChoice by vm.link.collectAsState()
    val history by vm.history.collectAsState()
    val devState by vm.state.collectAsState()

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { loadAndRefreshEstimate(vm) }
    // Restarts on every state change, but only Waiting links the scanned device.
    LaunchedEffect(state) {
        // Copying to a local allows the smart cast to Waiting.
        val s = state
        // While suspended in vm.link, the screen stays in Waiting. The result replaces the state,
        // which restarts this effect, and the effect then does nothing. Only IceException becomes
        // Failed. Leaving the screen cancels the call.
        if (s is LinkState.Waiting) state =
            try { LinkState.Linked(vm.link(s.qr)) } catch (e: IceException) { LinkState.Failed(devicesError(e)) }
    }

    IceScreen {
        // Back stays available in every state, including Waiting.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { IceTextLink("‹ Back", onClick = onBack) }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Title("Link a device", "On the new phone, choose “Link to existing device”, then scan the code it shows.")
            Spacer(Modifier.height(24.dp))

            // Outgoing history transfer banner.
            history?.takeIf { it.outgoing }?.let {
                // Shown only for a transfer where this device is sending. Cancel runs in the
                // screen's scope; dismiss is a view-model action.
                HistoryBanner(it, onCancel = { scope.launch { cancelHistoryOf(vm) } }, onDismiss = DismissHistoryAction(vm))
                Spacer(Modifier.height(12.dp))
            }

            // The when covers every LinkState, so each state draws exactly one of the blocks
            // below.
            when (val s = state) {
                is LinkState.Scanning -> {
                    // At the device limit there's nothing to link to, so don't open the camera.
                    val allowance = devState.allowance
                    // A null allowance, for example before the estimate loads, counts as not full,
                    // so the camera opens.
                    if (allowance != null && allowance.full) {
                        StatusBlock("Device limit reached", DevicesText.limitReached(allowance), spinner = false, ok = false, failed = true)
                        Spacer(Modifier.height(24.dp))
                        IceButton("Back", onClick = onBack, kind = IceButtonKind.Ghost)
                    } else {
                        // The key makes a new QrScanner whenever scanAttempt changes, which is how
                        // a wrong code re-arms scanning.
                        key(scanAttempt) {
                            QrScanner(onResult = { text, _ ->
                                if (text.startsWith("icechat://link?")) { wrongCode = false; state = LinkState.Confirm(text) }
                                else { wrongCode = true; scanAttempt++ } // re-arm the scanner
                            })
                        }
                        // The warning stays until a matching code is scanned. It shows only in the
                        // Scanning state.
                        if (wrongCode) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "That isn't a Frozen Chat link code. Scan the code on the new device's link screen.",
                                color = Ice.danger, fontSize = 13.sp, lineHeight = 19.sp,
                                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                is LinkState.Confirm -> {
                    Text("Link this device?", color = Ice.text, fontSize = 18.sp, fontWeight = FontWeight.Light, lineHeight = 26.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "It will get your chats, contacts and settings. Only link a device you have in your hands.",
                        color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    // History transfer choice for the new device.
                    LinkHistoryChoice(linkChoice, { d -> scope.launch { chooseDaysOf(vm, d) } }, { on -> scope.launch { setIncludeMediaOf(vm, on) } })
                    Spacer(Modifier.height(20.dp))
                    // Entering Waiting is what triggers the link effect above. The QR text carries
                    // over from Confirm.
                    IceButton("Link device", onClick = { state = LinkState.Waiting(s.qr) })
                    Spacer(Modifier.height(8.dp))
                    // Cancel remounts the scanner as it returns to Scanning, so no result from the
                    // previous scan carries over.
                    IceButton("Cancel", onClick = { scanAttempt++; state = LinkState.Scanning }, kind = IceButtonKind.Ghost)
                }
                is LinkState.Waiting -> {
                    // This state offers no button of its own. The Back link above is the only way
                    // out while the link call runs.
                    StatusBlock("Waiting for the new device…", "Keep both phones open and online. This can take up to a minute.", spinner = true, ok = false, failed = false)
                }
                is LinkState.Linked -> {
                    StatusBlock(
                        "Device linked",
                        "The new device (Device ${s.deviceNo}) is now part of your account. Your messages will reach it from now on." +
                            (if (linkChoice.choice != null) " Your message history is on its way; keep this phone online until it's done." else ""),
                        spinner = false, ok = true, failed = false,
                    )
                    Spacer(Modifier.height(24.dp))
                    IceButton("Done", onClick = onBack)
                }
                is LinkState.Failed -> {
                    StatusBlock("Linking didn't work", s.message, spinner = false, ok = false, failed = true)
                    Spacer(Modifier.height(24.dp))
                    // Scan again also bumps scanAttempt, so the camera restarts with a new
                    // scanner.
                    IceButton("Scan again", onClick = { scanAttempt++; state = LinkState.Scanning })
                    Spacer(Modifier.height(8.dp))
                    IceButton("Back", onClick = onBack, kind = IceButtonKind.Ghost)
                }
            }
        }
    }
}

// Status block: a glass card with a spinner, check, warning or snowflake icon
// above a centred title and text.
@Composable
private fun StatusBlock(
    title: String,
    text: String,
    spinner: Boolean = false,
    ok: Boolean = false,
    failed: Boolean = false,
) {
    // Only the success state glows.
    GlassCard(modifier = Modifier.fillMaxWidth(), glow = ok) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            // The icon follows a fixed priority: spinner, then check, then warning. With all flags
            // false, the snowflake shows.
            if (spinner) {
                Spinner(size = 32.dp, strokeWidth = 3.dp)
            } else if (ok) {
                IceIcon(
                    IceIcons.check,
                    size = 32.dp,
                    tint = Ice.success,
                    strokeWidth = 2.2f,
                )
            } else if (failed) {
                IceIcon(
                    IceIcons.warning,
                    size = 32.dp,
                    tint = Ice.danger,
                )
            } else {
                Snowflake(size = 32.dp, color = Ice.soft)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                title,
                color = Ice.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center,
                lineHeight = 26.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text,
                color = Ice.dim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
