package org.taltanex.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Device
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.License
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceBackground
import org.taltanex.chat.ui.components.PillOption
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.core

/**
 * The value is what gets stored and sent, and the label is what is shown. Here both are the same
 * text.
 */
private val TIMER_OPTIONS =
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
    // Whole gigabytes print without decimals: 2048 gives "2 GB", 1536 gives "1.5 GB" and 512 gives
    // "512 MB".
    mb >= 1024 && mb % 1024 == 0 -> "${mb / 1024} GB"
    // String.format uses the default locale, so the decimal separator can be a comma.
    mb >= 1024 -> String.format("%.1f GB", mb / 1024f)
    else -> "$mb MB"
}

/**
 * `SettingsTab` — the Settings hub.
 * Profile header, Licence, and the Account, Notifications, Privacy, Devices, Security and About sections,
 * driven by the client calls and the local [AppPrefs] prefs.
 */
@Composable
fun SettingsTab(onLinkDevice: () -> Unit, onEditProfile: () -> Unit, onDevices: () -> Unit = {}) {
    val core = core()
    val prefs = AppPrefs.of(LocalContext.current)
    val scope = rememberCoroutineScope()
    // A throwing call leaves username null. It is read once per composition and not refreshed
    // after reloads.
    var username by remember { mutableStateOf(runCatching { core.client.username() }.getOrNull()) }
    var confirmUsername by remember { mutableStateOf(false) }
    var blockedCount by remember { mutableStateOf<Int?>(null) }
    var me by remember { mutableStateOf(runCatching { core.client.myProfile() }.getOrNull()) }
    // Track our own profile by comparing account ids.
    val myId = remember { core.client.account()?.accountId }
    // Keyed on Unit, so this runs once while the tab is shown and is cancelled when it leaves. The
    // collect never returns on its own.
    LaunchedEffect(Unit) {
        // Account ids are compared with contentEquals, which checks the contents, because == on
        // arrays only checks identity. Only profile changes for our own id replace the header
        // profile.
        core.events.collect { e -> if (e is IceEvent.ProfileChanged && e.peerId.contentEquals(myId)) me = e.profile }
    }

    var license by remember { mutableStateOf<License?>(null) }
    var licenseError by remember { mutableStateOf<String?>(null) }
    var devices by remember { mutableStateOf<List<Device>?>(null) }
    var readReceipts by remember { mutableStateOf(true) }
    var typing by remember { mutableStateOf(true) }

    // Privacy edits report their failure here.
    var privacyError by remember { mutableStateOf<String?>(null) }

    // Bump to re-run the reload below.
    var reload by remember { mutableIntStateOf(0) }

    // Local privacy prefs.
    val screen by prefs.screenSecurity.collectAsState()
    val keyboard by prefs.incognitoKeyboard.collectAsState()
    val relay by prefs.alwaysRelayCalls.collectAsState()
    // Holds a TIMER_OPTIONS value such as "1d". A value not in that list matches no option, and
    // the picker shows "Off". A pick is written to the local pref first, then sent to the server
    // in the background.
    val timer by prefs.defaultTimer.collectAsState()

    var info by remember { mutableStateOf<Info?>(null) }
    var redeemOpen by remember { mutableStateOf(false) }
    var pinOpen by remember { mutableStateOf(false) }

    // Changing reload cancels the previous run and starts all fetches again. Each fetch is its own
    // child coroutine, so a slow or failing call does not hold up the others.
    LaunchedEffect(reload) {
        launch {
            runCatching { core.client.checkLicense() }
                .onSuccess { license = it }
                .onFailure { e -> licenseError = errMsg(e) }
        }
        // A failed call leaves devices null, and the licence and devices rows then fall back to
        // licence data or defaults.
        launch { devices = runCatching { core.client.listDevices() }.getOrNull() }
        launch { blockedCount = runCatching { core.client.blockedContacts().size }.getOrNull() }
        // These two calls run in order inside one coroutine. If one fails, its switch keeps the
        // value it already had, which starts as true.
        launch {
            runCatching { core.client.getShareReadReceipts() }.onSuccess { readReceipts = it }
            runCatching { core.client.getShareTyping() }.onSuccess { typing = it }
        }
    }

    // Full-screen sub-pages.
    var appearance by rememberSaveable { mutableStateOf(false) }
    // The sub-page replaces the whole hub and the modals, and the return skips the rest.
    // rememberSaveable keeps it open across configuration changes.
    if (appearance) { AppearanceScreen(onBack = { appearance = false }); return }
    var blocked by rememberSaveable { mutableStateOf(false) }
    if (blocked) {
        // Bumping reload on back refreshes blockedCount after contacts were unblocked.
        BlockedContactsScreen(onBack = { blocked = false; reload++ }); return
    }

    IceBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsTitle("Settings")

            // With username "alice" this reads "@alice". With no username, both header lines fall
            // back to "Your account".
            val name = username?.let { "@$it" } ?: "Your account"
            val profileName = me?.name ?: name
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = onEditProfile,
            ) {
                Text(profileName, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(name, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
            }

            RowsCard { AppearanceRow { appearance = true } }

            SectionLabel("Licence", Modifier.padding(top = 12.dp))
            LicenceCard(
                license = license,
                error = licenseError,
                usedSlots = devices?.size,
                onActivate = { redeemOpen = true },
                onBuy = { info = Info.BuyKey },
                onReload = { reload++ },
            )

            SectionLabel("Account", Modifier.padding(top = 12.dp))
            RowsCard {
                ProfileRow("Username", username?.let { "@$it" } ?: "Set your @username to be findable") { info = Info.WhatsUsername }
                // Covers both a username that failed to load (null) and an empty one.
                if (username.isNullOrEmpty()) {
                    RowDivider()
                    ProfileRow(
                        label = "Create your @username",
                        value = "Pick a free @username others can find you by",
                        onClick = { confirmUsername = true },
                    )
                }
                RowDivider()
                ProfileRow("Make username discoverable", "Settings → Privacy → Allow people to find me") { info = Info.DiscoverableUsername }
                RowDivider()
                ProfileRow("Recovery PIN", "Lets you reclaim your @username on a new device. Tap to set.") {
                    pinOpen = true
                }
                RowDivider()
                ProfileRow("Archived chats", "Chats you've archived") { info = Info.Archived }
            }

            SectionLabel("Notifications", Modifier.padding(top = 12.dp))
            RowsCard {
                SwitchRow("Push notifications", "All messages are relayed end-to-end encrypted. Sealed-sender push delivery is in development.", prefs::setPushNotifications) { it.pushNotifications }
                RowDivider()
                NavigationRow("Noise notifications", onClick = {})
            }

            SectionLabel("Privacy", Modifier.padding(top = 12.dp))
            RowsCard {
                NavigationRow("Blocked contacts", onClick = { blocked = true })
                RowDivider()
                // Both flags are sent together, with the current typing value. Local state flips
                // only after the call succeeds; on failure the switch keeps its old position and
                // the error is shown below.
                SwitchRow("Allow read receipts", "Show when your messages have been read, and receive read receipts from others.", {}, { readReceipts }) { on -> scope.launch { try { core.client.updatePrivacyPrefs(on, typing); readReceipts = on } catch (e: Exception) { privacyError = errMsg(e) } } }
                RowDivider()
                // Mirrors the read-receipts row: the current readReceipts value is sent with the
                // new typing value.
                SwitchRow("Allow typing indicators", "Show when you're typing, and see typing indicators from others.", {}, { typing }) { on -> scope.launch { try { core.client.updatePrivacyPrefs(readReceipts, on); typing = on } catch (e: Exception) { privacyError = errMsg(e) } } }
                RowDivider()
                SwitchRow("Screen security", "Blocks screenshots, screen capture, the recent-apps preview, and non-secure screen sharing.", prefs::setScreenSecurity) { screen }
                RowDivider()
                SwitchRow("Always relay calls", "Hide your IP address by always routing calls through the server.", prefs::setAlwaysRelayCalls) { relay }
                RowDivider()
                SwitchRow("Auto-download files", "Download incoming files automatically over Wi-Fi or cellular data.", {}, {}, true)
                RowDivider()
                SwitchRow("Incognito keyboard", "Ask the keyboard not to learn from what you type.", prefs::setIncognitoKeyboard) { keyboard }
                RowDivider()
                ProfileRow("Strip image metadata", "Avatars are always stripped; full-size photos can keep metadata")
                RowDivider()
                ProfileRow("Screen security enforced by", "Server policy") { info = Info.ScreenSecurityEnforcedBy }
                RowDivider()
                // Disappear-timer picker → a wire call + the local preference.
                PrivacyPickerMenu("Default message timer", "Off", "New chats disappear after your chosen duration.", TIMER_OPTIONS.map { it.label },
                    TIMER_OPTIONS.firstOrNull { it.value == timer },
                    { opt -> if (opt != null) { prefs.setDefaultTimer(opt.value); scope.launch { setDefaultTimer(core, opt.value) }.let { null } } }) { it?.label ?: "Off" }
                if (privacyError != null) {
                    Text(
                        privacyError!!,
                        color = Color(0xFFFF6B6B),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }

            SectionLabel("Devices", Modifier.padding(top = 12.dp))
            RowsCard {
                // Prefers the live device list, then the licence's own count, then 0. The cap
                // shows 2 until a licence has loaded, for example "1 of 2 in use".
                val used = devices?.size ?: license?.deviceCount ?: 0
                val cap = license?.deviceCap ?: 2
                ProfileRow("Linked devices", "Manage + remove current devices ($used of $cap in use)", onClick = onDevices)
                RowDivider()
                ProfileRow("Device identity", "Per-device signing key (hardware-backed where available)")
                RowDivider()
                ProfileRow("Link to desktop", "Show a QR code", onClick = onLinkDevice)
            }
            SectionLabel("Security", Modifier.padding(top = 12.dp))
            RowsCard {
                ProfileRow("Identity fingerprint", "Your safety number; verify out-of-band with contacts") { info = Info.IdentityFingerprint }
                RowDivider()
                ProfileRow("Verify a contact", "Compare safety numbers") { info = Info.VerifyContact }
                RowDivider()
                ProfileRow("Security status check", "This app self-checks at launch") { info = Info.SecurityCheck }
                RowDivider()
                ProfileRow("Local chat history", "Lives only on this device. Other devices do not backfill it.") { info = Info.LocalHistory }
            }
            SectionLabel("About", Modifier.padding(top = 12.dp))
            RowsCard {
                ProfileRow("About ICE") { info = Info.About }
                RowDivider()
                ProfileRow("Licence & credits") { info = Info.Credits }
            }
        }
    }

    // Any non-null Info opens its modal, and dismissing it clears info.
    info?.let { i ->
        InfoModal(true, i.title, i.text) { info = null }
    }

    // Redeem modal. On success the redeemed licence replaces the current one.
    RedeemModal(redeemOpen, onDismiss = { redeemOpen = false }, onRedeemed = { result ->
        license = result; licenseError = null; reload++
    })

    RecoveryPinModal(pinOpen, onDismiss = { pinOpen = false })

    // Create-username confirm; the chosen name is shown once confirmed.
    UsernameConfirmModal(confirmUsername, onDismiss = { confirmUsername = false }) { the -> username = the }

}
