package org.taltanex.chat.ui.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import org.taltanex.chat.core.IceException
import org.taltanex.chat.ui.components.Freezing
import org.taltanex.chat.ui.components.GlassCard
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceButtonKind
import org.taltanex.chat.ui.components.IceInput
import org.taltanex.chat.ui.components.IceScreen
import org.taltanex.chat.ui.components.IceTextLink
import org.taltanex.chat.ui.components.Numpad
import org.taltanex.chat.ui.components.Snowflake
import org.taltanex.chat.ui.components.Title
import org.taltanex.chat.ui.theme.Ice

private const val PIN_DIGITS = 6

/** One onboarding step: an optional back link, then [content] scrolling above the keyboard. */
@Composable
internal fun OnboardingStep(onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    IceScreen {
        if (onBack != null) {
            Row(verticalAlignment = Alignment.CenterVertically) { IceTextLink("‹ Back", onClick = onBack) }
            Spacer(Modifier.height(8.dp))
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), content = content)
    }
}

@Composable
private fun ErrorText(error: String?) {
    if (error == null) return
    Spacer(Modifier.height(12.dp))
    Text(error, color = Ice.danger, fontSize = 13.sp, lineHeight = 19.sp)
}

@Composable
fun WelcomeScreen(onCreate: () -> Unit, onHaveAccount: () -> Unit) {
    IceScreen(crack = true) {
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Snowflake(88.dp, Ice.soft, glow = true)
            Spacer(Modifier.height(32.dp))
            Text(
                "FROZEN CHAT",
                color = Ice.text,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.ExtraLight, letterSpacing = 0.3.em, lineHeight = 40.sp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "End-to-end encrypted messages and calls. No phone number, just a username.",
                color = Ice.dim,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                textAlign = TextAlign.Center,
            )
        }
        IceButton("Create account", onClick = onCreate)
        Spacer(Modifier.height(8.dp))
        IceButton("I already have an account", onClick = onHaveAccount, kind = IceButtonKind.Ghost)
    }
}

/** "I already have an account": link this phone to another device, or recover with the words. */
@Composable
fun HaveAccountScreen(onConnectKey: () -> Unit, onRecoverSeed: () -> Unit, onBack: () -> Unit) {
    OnboardingStep(onBack) {
        Title("Welcome back", "Is your account still on another phone?")
        Spacer(Modifier.height(24.dp))
        GlassCard(Modifier.fillMaxWidth(), onClick = onConnectKey) {
            Text("Link to existing device", color = Ice.text, fontSize = 16.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(4.dp))
            Text("Your other phone scans a code from this one.", color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp)
        }
        Spacer(Modifier.height(12.dp))
        GlassCard(Modifier.fillMaxWidth(), onClick = onRecoverSeed) {
            Text("Recover with recovery key", color = Ice.text, fontSize = 16.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(4.dp))
            Text("Your username and the 24 words you wrote down.", color = Ice.dim, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

/** Picks the username; [onDone] says whether the server's signup mode needs a licence key. */
@Composable
fun UsernameScreen(vm: OnboardingViewModel, onDone: (needsLicence: Boolean) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val next = {
        if (!busy && vm.username.isNotBlank()) {
            busy = true
            scope.launch {
                val ok = vm.checkUsername()
                busy = false
                if (ok) onDone(vm.signupMode != "open")
            }
        }
    }
    OnboardingStep(onBack) {
        Title("Choose a username", "People find you by your username. It's all they need to write to you.")
        Spacer(Modifier.height(24.dp))
        IceInput(
            vm.username,
            { vm.username = it; vm.usernameError = null },
            label = "Username",
            error = vm.usernameError,
            placeholder = "e.g. anna.k",
            imeAction = ImeAction.Next,
            keyboardActions = KeyboardActions(onNext = { next() }),
        )
        Spacer(Modifier.height(24.dp))
        IceButton("Continue", onClick = { next() }, enabled = vm.username.isNotBlank(), loading = busy)
    }
}

/** The licence key, asked only when the signup mode needs one; a refused key comes back here. */
@Composable
fun LicenceScreen(vm: OnboardingViewModel, onTopUp: () -> Unit, onBack: () -> Unit) {
    OnboardingStep(onBack) {
        Title("Licence key", "This server lets new accounts in with a licence key.")
        Spacer(Modifier.height(24.dp))
        IceInput(
            vm.licenceKey,
            { vm.licenceKey = it; vm.licenceError = null },
            label = "Licence key",
            error = vm.licenceError,
            placeholder = "XXXX-XXXX-XXXX",
        )
        Spacer(Modifier.height(24.dp))
        IceButton("Continue", onClick = onTopUp, enabled = vm.licenceKey.isNotBlank())
    }
}

/** Creates the account; a refusal goes [onBack] to the step that can fix it. */
@Composable
fun FreezingScreen(vm: OnboardingViewModel, onFrozen: () -> Unit, onBack: (String) -> Unit) {
    LaunchedEffect(Unit) {
        when (val back = vm.createAccount()) {
            null -> onFrozen()
            else -> onBack(back)
        }
    }
    val angle by rememberInfiniteTransition(label = "freezing").animateFloat(
        0f, 360f, infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "angle",
    )
    IceScreen {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Freezing("Freezing your account…", angle)
        }
    }
}

/** Repeats the words at a few positions, so the user has really written them down. */
@Composable
fun ConfirmWordsScreen(words: List<String>, onConfirmed: () -> Unit, onBack: () -> Unit) {
    val positions = remember(words) { words.indices.shuffled().take(3).sorted() }
    val answers = remember(words) { List(positions.size) { mutableStateOf("") } }
    var error by remember { mutableStateOf<String?>(null) }
    OnboardingStep(onBack) {
        Title("Check your words", "Type these words from your recovery key.")
        Spacer(Modifier.height(24.dp))
        positions.forEachIndexed { i, pos ->
            IceInput(answers[i].value, { answers[i].value = it; error = null }, label = "Word ${pos + 1}")
            Spacer(Modifier.height(12.dp))
        }
        ErrorText(error)
        Spacer(Modifier.height(24.dp))
        IceButton(
            "Confirm",
            onClick = {
                val right = positions.indices.all { answers[it].value.trim().equals(words[positions[it]], ignoreCase = true) }
                if (right) onConfirmed() else error = "That doesn't match your recovery key. Check the words you wrote down."
            },
            enabled = answers.all { it.value.isNotBlank() },
        )
    }
}

/** The recovery PIN: typed twice; it can be skipped and set later in settings. */
@Composable
fun PinScreen(vm: OnboardingViewModel, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var first by remember { mutableStateOf<String?>(null) }
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    OnboardingStep(null) {
        Title("Recovery PIN", "A PIN protects your recovery key: restoring your account on a new phone needs both.")
        Spacer(Modifier.height(24.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (first == null) "Choose a $PIN_DIGITS-digit PIN" else "Enter it again to confirm",
                color = Ice.text, fontSize = 14.sp, lineHeight = 20.sp,
            )
            Spacer(Modifier.height(12.dp))
            Text("●".repeat(entry.length) + "○".repeat(PIN_DIGITS - entry.length), color = Ice.soft, fontSize = 20.sp, letterSpacing = 0.3.em)
            ErrorText(error)
            Spacer(Modifier.height(16.dp))
            Numpad(
                onKey = { d ->
                    if (!busy && entry.length < PIN_DIGITS) {
                        entry += d
                        error = null
                        if (entry.length == PIN_DIGITS) {
                            val typed = entry
                            entry = ""
                            when (first) {
                                null -> first = typed
                                typed -> {
                                    busy = true
                                    scope.launch {
                                        error = vm.setPin(typed)
                                        busy = false
                                        if (error == null) onDone() else first = null
                                    }
                                }
                                else -> { error = "The PINs didn't match. Try again."; first = null }
                            }
                        }
                    }
                },
                onBackspace = { entry = entry.dropLast(1) },
            )
            Spacer(Modifier.height(16.dp))
            IceTextLink("Skip for now", onClick = { if (!busy) onDone() })
        }
    }
}

@Composable
fun NotificationsScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Whatever the answer, onboarding goes on; notifications can be turned on later in settings.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onDone() }
    OnboardingStep(null) {
        Title("Notifications", "Allow notifications to hear about new messages and calls while Frozen Chat is closed.")
        Spacer(Modifier.height(32.dp))
        IceButton(
            "Allow notifications",
            onClick = {
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) ask.launch(Manifest.permission.POST_NOTIFICATIONS) else onDone()
            },
        )
        Spacer(Modifier.height(8.dp))
        IceButton("Not now", onClick = onDone, kind = IceButtonKind.Ghost)
    }
}

/** Recovery with username, the 24 words and the PIN if one was set. */
@Composable
fun RecoverScreen(vm: OnboardingViewModel, onDone: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var username by rememberSaveable { mutableStateOf("") }
    var words by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    OnboardingStep(onBack) {
        Title("Recover your account", "Enter your username and the 24 words of your recovery key.")
        Spacer(Modifier.height(24.dp))
        IceInput(username, { username = it; error = null }, label = "Username")
        Spacer(Modifier.height(12.dp))
        IceInput(
            words, { words = it; error = null }, label = "Recovery key",
            placeholder = "24 words, separated by spaces", singleLine = false, minLines = 4,
        )
        Spacer(Modifier.height(12.dp))
        IceInput(
            pin, { pin = it.filter(Char::isDigit); error = null }, label = "Recovery PIN, if you set one",
            keyboardType = KeyboardType.NumberPassword, visualTransformation = PasswordVisualTransformation(),
        )
        ErrorText(error)
        Spacer(Modifier.height(24.dp))
        IceButton(
            "Recover",
            onClick = {
                busy = true
                scope.launch {
                    error = vm.recover(username, words, pin)
                    busy = false
                    if (error == null) onDone()
                }
            },
            enabled = username.isNotBlank() && words.isNotBlank() && !busy,
            loading = busy,
        )
    }
}

/** Shows this phone's link code until the other device accepts it; [onDone] goes back. */
@Composable
fun LinkScreen(vm: OnboardingViewModel, onLinked: () -> Unit, onDone: () -> Unit) {
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            val link = vm.beginLink()
            code = link.qr()
            error = vm.completeLink(link)
            if (error == null) onLinked()
        } catch (e: IceException) {
            error = OnboardingViewModel.describe(e)
        }
    }
    OnboardingStep(onDone) {
        Title("Link to existing device", "On your other phone, open Settings, then Devices, choose Link a device and scan this code.")
        Spacer(Modifier.height(24.dp))
        val shown = code
        when {
            shown != null -> GlassCard(Modifier.fillMaxWidth()) {
                Text(shown, color = Ice.text, fontSize = 12.sp, lineHeight = 18.sp, fontFamily = FontFamily.Monospace)
            }
            error == null -> Text("Preparing the code…", color = Ice.dim, fontSize = 14.sp)
        }
        ErrorText(error)
    }
}
