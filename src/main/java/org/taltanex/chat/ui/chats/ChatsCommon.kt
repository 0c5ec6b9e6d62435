/*
 * Holds shared chat-screen helpers: fallback names for conversations, time and day labels, timer
 * and file-size wording, error text, and a few Compose pieces. The time helpers work from
 * java.util.Calendar in the device's default zone and locale, measured against the current clock.
 * They share daysAgo, which compares local midnights, so a label changes at the calendar boundary
 * rather than after 24 hours. The lookup modal checks input locally first. It then queries the
 * core client on a coroutine, and either hands the found peer to a callback or shows an error
 * string under the field.
 */
package org.taltanex.chat.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.taltanex.chat.core.Conversation
import org.taltanex.chat.core.IceException
import org.taltanex.chat.core.normalizeUsername
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceIcon
import org.taltanex.chat.ui.components.IceIconDef
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.components.pressScale
import org.taltanex.chat.ui.groups.GroupLinks
import org.taltanex.chat.ui.onboarding.OnboardingViewModel
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

/* User-facing helpers: names, time labels, copy. */

// Auto-delete timer presets, in seconds.
val TimerOptions: List<Pair<UInt, String>> = listOf(
    0u to "Off",
    3_600u to "1h",
    86_400u to "1d",
    604_800u to "1w",
    2_419_200u to "4w",
)

/** Display name with fallbacks — never empty. */
fun Conversation?.shownName(fallback: String? = null): String =
    this?.displayName ?: this?.name ?: fallback
        ?: (this?.let { "Unknown · ${it.peer.hex().take(6)}" } ?: "…")

/** The peer's username with @, or null when there is none. */
fun Conversation?.handle(fallback: String? = null): String? =
    (this?.name ?: fallback)?.let { "@$it" }

// MARK: - Time formatting

private fun cal(ms: Long): Calendar = Calendar.getInstance().apply { timeInMillis = ms }
/**
 * Compares year and day-of-year in the default time zone, so two instants a minute apart across
 * local midnight count as different days.
 */
private fun sameDay(a: Calendar, b: Calendar) =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
private fun daysAgo(ms: Long): Int {
    // Mutates and returns the same Calendar, truncating it to local midnight.
    fun startOfDay(c: Calendar) = c.apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    val a = startOfDay(cal(ms))
    val b = startOfDay(cal(System.currentTimeMillis()))
    // Divides as a double and rounds so that days of 23 or 25 hours still count as one. For
    // example, 23 h / 24 h = 0.958, which rounds to 1. Timestamps later than today give negative
    // results.
    return ((b.timeInMillis - a.timeInMillis) / 86_400_000.0).roundToInt()
}

/** Bare clock time in the user's 12/24 preference. */
fun clockTime(ms: Long): String {
    val c = cal(ms)
    // In 12-hour mode, Calendar.HOUR is 0 for both midnight and noon, so it is mapped to 12. For
    // example, 00:05 becomes "12:05 AM" and 12:30 becomes "12:30 PM".
    return if (ClockStyle.is24h) "%02d:%02d".format(Locale.getDefault(), c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE])
    else "%d:%02d %s".format(Locale.getDefault(), c[Calendar.HOUR].let { if (it == 0) 12 else it }, c[Calendar.MINUTE], if (c[Calendar.AM_PM] == Calendar.AM) "AM" else "PM")
}

/** Chat-list style: 18:32 / Yesterday / Sat / 9 Jul. */
fun listTime(ms: Long): String {
    val d = daysAgo(ms); val c = cal(ms)
    return when {
        // Covers today and any future timestamp, which shows a clock time instead of a day.
        d <= 0 -> clockTime(ms)
        d == 1 -> "Yesterday"
        // Days 2 to 6 back show the short weekday name. A null display name falls back to an empty
        // string.
        d < 7 -> c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) ?: ""
        // Within the current year the label is day then month, e.g. "9 Jul". Older dates append
        // the year, e.g. "9 Jul 2021"-style. The order is fixed whatever the locale.
        c.get(Calendar.YEAR) == cal(System.currentTimeMillis()).get(Calendar.YEAR) ->
            "${c[Calendar.DAY_OF_MONTH]} ${c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())}"
        else -> "${c[Calendar.DAY_OF_MONTH]} ${c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())} ${c[Calendar.YEAR]}"
    }
}

/** True while a mute that ends at [until] (epoch ms) is still running. */
fun isMuted(until: ULong): Boolean = until > System.currentTimeMillis().toULong()

/** Divider chip label above a message: Today / Yesterday / Saturday / day month year. */
fun dayLabel(ms: Long): String {
    val d = daysAgo(ms); val c = cal(ms)
    return when {
        // Follows the same day buckets as listTime, but uses long names and always includes the
        // year past six days.
        d <= 0 -> "Today"
        d == 1 -> "Yesterday"
        d < 7 -> c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) ?: ""
        else -> "${c[Calendar.DAY_OF_MONTH]} ${c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())} ${c[Calendar.YEAR]}"
    }
}

/** True when two epoch-millis timestamps fall on the same calendar day. */
fun isSameDay(a: Long, b: Long): Boolean = sameDay(cal(a), cal(b))

/** The timer as a spelled-out word for the system states: 1 hour, 7 days. */
fun timerLong(seconds: UInt): String = when (seconds) {
    // The exact preset values from TimerOptions get hand-written words, so 604_800 reads "1 week"
    // rather than "7 days".
    0u -> "off"; 3_600u -> "1 hour"; 86_400u -> "1 day"; 604_800u -> "1 week"; 2_419_200u -> "4 weeks"
    else -> when {
        // Any other value uses the largest unit that divides it evenly. For example, 172_800 gives
        // "2 days", 7_200 gives "2 hours", 120 gives "2 minutes" and 90 gives "90s".
        seconds % 86_400u == 0u -> "${seconds / 86_400u} days"
        seconds % 3_600u == 0u -> "${seconds / 3_600u} hours"
        seconds % 60u == 0u -> "${seconds / 60u} minutes"
        else -> "${seconds}s"
    }
}

/** Byte count for a media footprint: "1.4 MB". */
fun fileSize(bytes: ULong): String {
    // Converts to Double so the division keeps a fraction. Units step by 1024.
    val b = bytes.toDouble()
    return when {
        // Locale.US keeps a dot as the decimal separator. For example, 1_500_000 bytes is 1.43 MB,
        // shown as "1.4 MB", and 2_048 bytes shows as "2 KB" with no decimals. Anything below 1024
        // prints the raw count with "B".
        b >= 1_073_741_824 -> "%.1f GB".format(Locale.US, b / 1_073_741_824)
        b >= 1_048_576 -> "%.1f MB".format(Locale.US, b / 1_048_576)
        b >= 1024 -> "%.0f KB".format(Locale.US, b / 1024)
        else -> "$bytes B"
    }
}

/**
 * IceException values get the wording from OnboardingViewModel.describe. Any other throwable shows
 * its message, or a generic line when the message is null.
 */
fun describeError(e: Throwable): String = when (e) {
    is IceException -> OnboardingViewModel.describe(e)
    else -> e.message ?: "Something went wrong."
}

/** Shows a toast for a feature that isn't available yet. */
fun comingSoon(context: Context, what: String) {
    // Uses the short toast duration.
    Toast.makeText(context, "$what is coming soon.", Toast.LENGTH_SHORT).show()
}

// MARK: - Headers & buttons

/** Big title with a trailing action cluster. */
@Composable
fun TabHeader(title: String, actions: @Composable () -> Unit) {
    // The title sits at the start and the actions cluster at the end, with space between them.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            title.uppercase(),
            color = Ice.text,
            style = iceFont(TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Light, letterSpacing = 0.2.em, lineHeight = 32.sp)),
        )
        // Actions are spaced 8 dp apart and aligned to the top of their row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { actions() }
    }
}

/** A circular icon button; the label is its accessibility description. */
@Composable
fun RoundIconButton(
    icon: IceIconDef,
    label: String,
    onClick: () -> Unit,
    filled: Boolean = false,
    size: Dp = 36.dp,
    iconSize: Dp = 18.dp,
    tint: Color = Ice.soft,
    enabled: Boolean = true,
) {
    // One interaction source feeds pressScale, the pressed tint and clickable, so scale and tint
    // follow the same touches. indication = null turns off the default ripple. A disabled button
    // is drawn at 0.4 alpha.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .size(size)
            .pressScale(src, 0.95f, if (enabled) 1f else 0.4f)
            .iceGlow(CircleShape, enabled = filled)
            .background(
                when {
                    // filled is checked first, so a filled button never shows the pressed tint.
                    // Only unfilled buttons get the faint highlight while pressed.
                    filled -> Ice.accent
                    pressed -> Ice.highlight.copy(alpha = 0.05f)
                    else -> Color.Transparent
                },
                CircleShape,
            )
            .clickable(interactionSource = src, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // A filled button ignores tint and draws its icon in the on-accent color.
        IceIcon(icon, size = iconSize, tint = if (filled) Ice.onAccent else tint)
    }
}

// MARK: - Username lookup

/**
 * Resolves a username to the account's peer-id bytes. The field also
 * accepts a group invite link and routes it to the join flow.
 */
@Composable
fun UsernameLookupModal(
    open: Boolean,
    title: String,
    action: String,
    onClose: () -> Unit,
    onFound: (peer: ByteArray, username: String) -> Unit,
) {
    val core = core()
    val scope = rememberCoroutineScope()
    // Keying remember on open resets the text, error and busy flag each time the modal opens or
    // closes.
    var username by remember(open) { mutableStateOf("") }
    var error by remember(open) { mutableStateOf<String?>(null) }
    var busy by remember(open) { mutableStateOf(false) }

    fun submit() {
        // The busy check stops a second lookup from starting while one is in flight.
        if (busy || username.isBlank()) return
        // Group invite links typed here go straight to the group-join flow.
        if (core.inviteLinks.isLink(username)) {
            GroupLinks.open(username)
            onClose()
            return
        }
        // The input is trimmed before normalizing. A null result means it failed validation, and
        // no network call is made.
        val clean = normalizeUsername(username.trim())
        if (clean == null) {
            error = "That isn't a valid username."
            return
        }
        scope.launch {
            busy = true
            // The try expression yields the new error value: null after a successful onFound,
            // otherwise a message. An exception thrown inside onFound is also shown as an error.
            error = try {
                val peer = core.client.lookupUsername(clean)
                // contentEquals compares the bytes, since == on ByteArray compares identity. A
                // null account skips the self-check.
                val own = core.client.account()?.accountId
                if (own != null && own.contentEquals(peer)) "That's your own username."
                else { onFound(peer, clean); null }
            } catch (_: IceException.NotFound) {
                "Nobody has that username."
            } catch (e: Exception) {
                describeError(e)
            }
            // Runs after both the success and the failure paths, so the button leaves its loading
            // state either way.
            busy = false
        }
    }

    IceModal(open = open, title = title, onClose = onClose) {
        Text(
            "Enter their Frozen Chat username. Only people who know it can reach them.",
            color = Ice.dim,
            fontSize = 12.sp,
            lineHeight = 19.5.sp,
        )
        Spacer(Modifier.height(16.dp))
        IceInput(
            value = username,
            onValueChange = { username = it; error = null },
            label = "Username",
            error = error,
            placeholder = "@username",
            imeAction = ImeAction.Go,
            keyboardActions = KeyboardActions(onGo = { submit() }),
        )
        Spacer(Modifier.height(20.dp))
        // The enabled flag mirrors the blank check in submit, and loading reflects busy while the
        // lookup runs.
        IceButton(action, onClick = ::submit, enabled = username.isNotBlank(), loading = busy, size = IceButtonSize.Md)
    }
}
