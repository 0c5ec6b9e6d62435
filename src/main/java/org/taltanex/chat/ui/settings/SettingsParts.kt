/*
 * Shared Compose pieces for the settings screens: an uppercase title, a padding-free card with
 * edge-to-edge rows and dividers, a clickable or static row, a mapping from errors to short modal
 * sentences, an OK-only info modal, and the Recovery PIN modal. The PIN modal is a small state
 * machine over PinStep kept in remembered state. Numpad digits build up in entry across the Enter
 * and Confirm steps. A matching pair, or the remove action, goes through save, which calls
 * core.client.setRecoveryPin in a coroutine and then moves to Done or shows an error.
 */
package org.taltanex.chat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.taltanex.chat.core.IceException
import org.taltanex.chat.ui.core
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceButtonSize
import org.taltanex.chat.ui.components.IceModal
import org.taltanex.chat.ui.components.Numpad
import org.taltanex.chat.ui.components.iceGlow
import org.taltanex.chat.ui.theme.Ice
import org.taltanex.chat.ui.theme.iceFont

/** The six digits of a Recovery PIN. */
const val PIN_LENGTH = 6

/** Sub-screen / card title: light 24sp, uppercase. */
@Composable
fun SettingsTitle(text: String) {
    // The text is uppercased before display, so callers pass normal-case strings; the 0.2em letter
    // spacing widens the capitals.
    Text(
        text.uppercase(),
        color = Ice.text,
        style =
            iceFont(
                TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Light, letterSpacing = 0.2.em, lineHeight = 32.sp),
            ),
    )
}

/** A glass card that stacks rows edge-to-edge. */
@Composable
fun RowsCard(content: @Composable ColumnScope.() -> Unit) {
    // Zero content padding lets rows and RowDivider run to the card's edges; each SettingsRow
    // supplies its own 16dp inset instead.
    GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp), content = content)
}

@Composable
fun RowDivider() {
    // A 1dp full-width rule in Ice.line, placed between rows inside a RowsCard.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Ice.line))
}

/** The settings-row primitive. A row with no `onClick` is static (info rows). */
@Composable
fun SettingsRow(
    label: String,
    hint: String? = null,
    onClick: (() -> Unit)? = null,
    labelColor: Color = Ice.text,
    trailing: (@Composable () -> Unit)? = null,
) {
    // One interaction source feeds both clickable and collectIsPressedAsState, so the press tint
    // follows exactly the gestures that fire onClick.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    // Only rows with onClick get this branch. The indication is null, so the 6%
                    // accent background is the only press feedback, and Role.Button is announced
                    // only for these rows.
                    Modifier
                        .background(if (pressed) Ice.accent.copy(alpha = 0.06f) else Color.Transparent)
                        .clickable(src, null, role = Role.Button, onClick = onClick)
                } else {
                    // Static rows get a plain Modifier: no click handling, no press tint and no
                    // button role.
                    Modifier
                },
            )
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label column all width left after the trailing slot, which keeps
        // trailing content at the end edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(label, color = labelColor, fontSize = 14.sp, lineHeight = 20.sp)
            if (hint != null) {
                Spacer(Modifier.height(2.dp))
                Text(hint, color = Ice.dim, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
        // A trailing composable replaces the chevron. When trailing is null the "›" is drawn,
        // whether or not the row has onClick.
        if (trailing != null) {
            trailing()
        } else {
            Text("›", color = Ice.dim, fontSize = 16.sp, lineHeight = 24.sp)
        }
    }
}

/** Map an error to a short, friendly sentence for a modal. */
fun friendlyError(e: Throwable): String =
    when (e) {
        is IceException.Refused ->
            when (e.code) {
                "rate_limited" -> "Too many attempts. Please wait a little and try again."
                "unavailable" -> "The server is busy. Please try again shortly."
                "device_limit" ->
                    "Your licence doesn't allow another device. Remove one first, or redeem a licence with more devices."
                "license_required" -> "This needs a licence key."
                "license_invalid" -> "That key isn't valid, or it has already been used."
                "not_found" -> "That wasn't found. It may have expired."
                else -> "The server refused this (${e.code})."
            }
        is IceException.Network -> "No connection to the server. Check your network and try again."
        is IceException.RateLimited -> "Too many attempts. Please wait a little and try again."
        is IceException.NotFound -> "That wasn't found. It may have expired."
        is IceException.Unauthorized -> "This phone was signed out."
        is IceException.Invalid -> e.reason.replaceFirstChar { it.uppercase() }.trimEnd('.') + "."
        is IceException.NoAccount -> "There's no account on this phone."
        is IceException.NotAllowed -> "Only admins can do this in this group."
        is IceException.GroupFull -> "This group is full (${e.cap} members)."
        is IceException -> "Something went wrong on this phone. Please try again."
        else -> "Something went wrong. Please try again."
    }

/** A simple information modal — title + copy + OK. */
@Composable
fun InfoModal(
    open: Boolean,
    title: String,
    text: String,
    onClose: () -> Unit,
) {
    // Both the OK button and a dismissal of the modal call the same onClose; the caller owns the
    // open flag.
    IceModal(open, title, onClose) {
        Text(text, color = Ice.text, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(16.dp))
        IceButton("OK", onClick = onClose, size = IceButtonSize.Md)
    }
}

// --- Recovery PIN ----------------------------------------------------------

private enum class PinStep { Menu, Enter, Confirm, Remove, Done }

/**
 * A row of [length] small dots, the first [count] filled and glowing; no digits are shown.
 */
@Composable
private fun PinDots(count: Int, length: Int = PIN_LENGTH) {
    // Accessibility reads only progress, such as "3 of 6 digits", never the digits themselves.
    Row(
        Modifier.semantics { contentDescription = "$count of $length digits" },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until length) {
            // With count = 2 and length = 6, indices 0 and 1 are filled and glowing, and indices 2
            // to 5 stay transparent with a dim border.
            val filled = i < count
            Box(
                Modifier
                    .size(12.dp)
                    .iceGlow(shape = CircleShape, enabled = filled)
                    .background(if (filled) Ice.accent else Color.Transparent, CircleShape)
                    .border(1.dp, if (filled) Ice.accent else Ice.dim, CircleShape),
            )
        }
    }
}

/**
 * The Recovery PIN surface — change (enter, then confirm without showing digits) or remove. The PIN is
 * only collected here and passed to the client's `setRecoveryPin`.
 */
@Composable
fun RecoveryPinModal(open: Boolean, onClose: () -> Unit) {
    // This returns before any remember call, so closing drops all the state below. Reopening
    // starts at Menu with empty buffers and no error.
    if (!open) return
    val core = core()
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(PinStep.Menu) }
    var first by remember { mutableStateOf("") } // the PIN typed on the Enter step, held for Confirm
    // Holds the digits typed on the current step; it is cleared whenever the step changes.
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // While busy, closing is ignored, the numpad is swapped for a loading button, and Cancel on
    // the Remove step is disabled.
    var busy by remember { mutableStateOf(false) }
    var doneText by remember { mutableStateOf("") }

    // Sets busy and clears any error, then calls the client in the composition's scope. On
    // success, doneText is chosen by whether pin is null and the step becomes Done. On failure,
    // friendlyError fills error. A failed set returns to Enter with both buffers cleared, so the
    // PIN must be typed twice again. A failed removal stays on Remove, where the error is shown.
    // busy is reset in finally on either path.
    fun save(pin: String?) { // null removes
        busy = true; error = null
        scope.launch {
            try {
                core.client.setRecoveryPin(pin)
                doneText = if (pin == null) {
                    "Your Recovery PIN is removed. Your Recovery Key alone can now restore your account, so keep it safe."
                } else {
                    "Your new Recovery PIN is set. You'll need it with your Recovery Key to restore your account."
                }
                step = PinStep.Done
            } catch (e: Throwable) {
                error = friendlyError(e)
                if (pin != null) { step = PinStep.Enter; first = ""; entry = "" }
            } finally {
                busy = false
            }
        }
    }

    // open is always true here because of the early return. The close handler is ignored while
    // busy, because leaving composition would cancel the remembered scope that runs the save.
    IceModal(open = true, title = "Recovery PIN", onClose = { if (!busy) onClose() }) {
        when (step) {
            PinStep.Menu -> {
                Text(
                    "Your Recovery PIN protects your Recovery Key: restoring your account on a new phone needs both.",
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Starting a change clears both buffers and any previous error, so Enter
                    // always begins from zero dots.
                    IceButton(
                        "Change PIN",
                        onClick = { step = PinStep.Enter; entry = ""; first = ""; error = null },
                        size = IceButtonSize.Md,
                    )
                    // Choosing removal only switches screens; nothing is sent until the Remove
                    // step is confirmed.
                    IceButton("Remove PIN", onClick = { step = PinStep.Remove; error = null }, kind = IceButtonKind.Danger, size = IceButtonSize.Md)
                }
            }
            PinStep.Enter, PinStep.Confirm -> {
                // The confirm displays no digits: blind-type the PIN twice — dots for progress only.
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        if (step == PinStep.Enter) "Choose a new 6-digit PIN" else "Enter it again to confirm",
                        color = Ice.text,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    PinDots(entry.length)
                    Spacer(Modifier.height(12.dp))
                    // A blank space stands in when there is no error, so the line keeps its height
                    // and the numpad does not jump when a message appears.
                    Text(
                        error ?: " ",
                        color = Ice.danger,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    // While saving, no Numpad is shown, so no digits can be added during the call.
                    if (busy) {
                        IceButton("Saving…", onClick = {}, loading = true, size = IceButtonSize.Md)
                    } else {
                        // Keys beyond six digits are ignored, and backspace trims one digit from
                        // the current step only. On the sixth Enter digit, the PIN moves into
                        // first and the step becomes Confirm. On the sixth Confirm digit, "123456"
                        // against "123456" saves. "123457" against "123456" shows the mismatch
                        // error and restarts at Enter.
                        Numpad(
                            onKey = { d ->
                                if (entry.length < PIN_LENGTH) {
                                    entry += d
                                    // Any new digit clears the error shown from a mismatch or a
                                    // failed save.
                                    error = null
                                    if (entry.length == PIN_LENGTH) {
                                        if (step == PinStep.Enter) {
                                            first = entry; entry = ""; step = PinStep.Confirm
                                        } else if (entry == first) {
                                            save(entry)
                                        } else {
                                            error = "The PINs didn't match. Try again."
                                            first = ""; entry = ""; step = PinStep.Enter
                                        }
                                    }
                                }
                            },
                            onBackspace = { if (entry.isNotEmpty()) entry = entry.dropLast(1) },
                        )
                    }
                }
            }
            PinStep.Remove -> {
                Text(
                    "Without a PIN, anyone who gets your Recovery Key words could take over your account. Remove it only if you keep the words somewhere very safe.",
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
                // Unlike the PIN steps, no space is reserved here; the error line appears only
                // when a removal has failed.
                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(error!!, color = Ice.danger, fontSize = 12.sp, lineHeight = 16.sp)
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Cancel returns to Menu without clearing error. Menu does not display it, and
                    // both Menu buttons clear it.
                    IceButton("Cancel", onClick = { step = PinStep.Menu }, Modifier.weight(1f), kind = IceButtonKind.Ghost, enabled = !busy, size = IceButtonSize.Md)
                    // save(null) asks the client to remove the PIN. The button shows loading for
                    // as long as busy is true.
                    IceButton("Remove PIN", onClick = { save(null) }, Modifier.weight(1f), kind = IceButtonKind.Danger, loading = busy, size = IceButtonSize.Md)
                }
            }
            PinStep.Done -> {
                // doneText is set in save just before the step becomes Done, so it always matches
                // the action that succeeded.
                Text(doneText, fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(16.dp))
                // Done closes directly, since busy is already false once the step is Done.
                IceButton("Done", onClick = onClose, size = IceButtonSize.Md)
            }
        }
    }
}
