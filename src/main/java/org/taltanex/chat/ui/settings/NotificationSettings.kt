/*
 * Builds the notification part of settings, plus a standalone prompt, and both use one modal that
 * explains running in the background. NotificationRows reads the push mode and chosen distributor
 * from Push and the previews flag from AppPrefs. It reads battery exemption and installed
 * distributors again on each resume. A distributor toggle writes the preference first and then
 * calls Push.apply. BackgroundPrompt opens the same modal from lock, mode and preference state,
 * and it records any dismissal.
 */
package org.taltanex.chat.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import org.taltanex.chat.lock.AppLock
import org.taltanex.chat.notify.Battery
import org.taltanex.chat.notify.Push
import org.taltanex.chat.notify.PushMode
import org.taltanex.chat.notify.UnifiedPushSupport
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.IceToggle
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

/** Settings → Notifications: the push method, background permission, the UnifiedPush distributor picker and notification previews. */
@Composable
fun NotificationRows(prefs: AppPrefs) {
    val context = LocalContext.current
    val mode by Push.mode.collectAsState()
    val distributor by Push.distributor.collectAsState()
    val previews by prefs.notificationPreviews.collectAsState()

    // Both values are read once in remember, so without the resume effect below they would stay
    // stale after the user changes system settings.
    var unrestricted by remember { mutableStateOf(Battery.unrestricted(context)) }
    var distributors by remember { mutableStateOf(UnifiedPushSupport.distributors(context)) }
    var explain by remember { mutableStateOf(false) }
    // Re-read on every resume, so changes made in system settings show up here.
    LifecycleResumeEffect(Unit) {
        unrestricted = Battery.unrestricted(context)
        distributors = UnifiedPushSupport.distributors(context)
        // Nothing needs undoing on pause; LifecycleResumeEffect requires this result.
        onPauseOrDispose { }
    }

    val label = when (mode) {
        PushMode.FCM -> "Google push (Firebase)"
        // With no distributor chosen yet, the label reads "UnifiedPush (distributor)".
        PushMode.UNIFIED_PUSH -> "UnifiedPush (${distributor?.let { UnifiedPushSupport.label(context, it) } ?: "distributor"})"
        PushMode.CONNECTION -> "Frozen Chat background connection"
    }
    // The empty click handler keeps the row informational: it only reports the current method.
    SettingsRow(label, PRIVACY_NOTE) {}

    // The background row only matters while messages come over the app's own connection.
    if (mode == PushMode.CONNECTION) {
        RowDivider()
        // With the exemption, the row shows an ON badge; without it, Fix sets explain, which opens
        // BackgroundModal at the end of this function.
        SettingsRow(
            "Run in the background",
            if (unrestricted) "On: messages arrive while your phone sleeps"
            else "Off: Android may hold messages back for minutes or hours",
            trailing = {
                if (unrestricted) Badge("ON", Ice.success)
                else IceButton("Fix", { explain = true }, kind = IceButtonKind.Primary, size = IceButtonSize.Sm, fullWidth = false)
            },
        )
    }

    // One row per installed UnifiedPush distributor.
    distributors.forEach { pkg ->
        val name = UnifiedPushSupport.label(context, pkg)
        // A toggle is on only when UnifiedPush is the active mode and this package is the chosen
        // one. So with two distributors installed and one chosen, just that row shows on.
        val on = mode == PushMode.UNIFIED_PUSH && distributor == pkg
        RowDivider()
        // The change handler is remembered per context, package and prefs, so IceToggle keeps one
        // lambda across recompositions.
        SettingsRow(
            "Use $name for notifications",
            "Saves battery: $name wakes Frozen Chat, so it needn't stay connected",
            trailing = {
                val onChange = remember(context, pkg, prefs) {
                    { use: Boolean ->
                        if (use) {
                            // The package is chosen before the flag is set, so Push.apply below
                            // sees both the distributor and the mode. Turning a toggle off only
                            // calls setUseUnifiedPush(false) here.
                            UnifiedPushSupport.choose(context, pkg)
                            prefs.setUseUnifiedPush(true)
                        } else prefs.setUseUnifiedPush(false)
                        // Push.apply runs after both on and off, so the push setup follows the new
                        // preference at once.
                        Push.apply(context)
                    }
                }
                IceToggle(on, onChange, contentDescription = "Use $name for notifications")
            },
        )
    }

    // The toggle shows the collected flow value, so it changes once prefs emits the new setting.
    RowDivider()
    SettingsRow(
        "Notification previews",
        "Off: notifications only say “New message”",
        trailing = { val setPreviews = remember(prefs) { prefs::setNotificationPreviews }; IceToggle(previews, setPreviews, contentDescription = "Notification previews") },
    )

    // The modal is composed on every pass, and explain decides whether it shows; closing it only
    // resets explain.
    BackgroundModal(explain) { explain = false }
}

/**
 * Explains the background step before sending the user to Android's own prompt.
 */
@Composable
fun BackgroundModal(open: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    IceModal(open, "Run in the background", onClose) {
        Text(
            "This phone has no Google push service, so Frozen Chat keeps its own encrypted " +
                "connection open to receive your messages. Android pauses apps in the background " +
                "to save battery, which can hold messages back for minutes or even hours.",
            color = Ice.text, fontSize = 14.sp, lineHeight = 21.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Allow Frozen Chat to run in the background and they arrive right away. The " +
                "connection is quiet almost all the time and uses very little battery. Nothing " +
                "about you or your messages is shared with anyone.",
            color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            IceButton("Not now", onClose, kind = IceButtonKind.Ghost, size = IceButtonSize.Md, modifier = Modifier.weight(1f))
            // onClose runs before Battery.request, so the modal is already closing when Android's
            // prompt appears. In BackgroundPrompt this also marks the prompt as asked.
            val onAllow = remember(onClose, context) { { onClose(); Battery.request(context) } }
            IceButton("Allow", onAllow, modifier = Modifier.weight(1f), size = IceButtonSize.Md)
        }
    }
}

/**
 * Opens the background modal when messages come over the app's own connection without a battery
 * exemption. It is held back while the app is locked, and once dismissed it is not shown again.
 */
@Composable
fun BackgroundPrompt() {
    val context = LocalContext.current
    val prefs = AppPrefs.of(context)
    val mode by Push.mode.collectAsState()
    val asked by prefs.backgroundAsked.collectAsState()
    val locked by AppLock.locked.collectAsState()
    var open by remember { mutableStateOf(false) }

    // The condition is worked out again whenever mode, asked or locked changes.
    // Battery.unrestricted is read only at that moment. For example, unlocking in CONNECTION mode,
    // not yet asked and without the exemption, sets open to true, and locking again sets it to
    // false.
    LaunchedEffect(mode, asked, locked) {
        open = !asked && !locked &&
            mode == PushMode.CONNECTION && !Battery.unrestricted(context)
    }
    // Either button, or any other close, marks the prompt asked, so the effect above keeps it
    // closed from then on.
    val onClose = remember(prefs) { { open = false; prefs.setBackgroundAsked() } }
    BackgroundModal(open, onClose)
}

/**
 * This is the small spaced label used for the ON state in the background row.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Text(text, color = color, style = iceFont(TextStyle(fontSize = 10.sp, letterSpacing = 0.3.em, lineHeight = 15.sp)))
}

/**
 * The note appears under the row that names the active push method.
 */
private const val PRIVACY_NOTE =
    "Wake-ups carry no message, name or sender. Your phone fetches and decrypts messages itself."
