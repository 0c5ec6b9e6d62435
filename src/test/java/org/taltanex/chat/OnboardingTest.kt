package org.taltanex.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.Font
import java.awt.font.FontRenderContext
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.ui.onboarding.OnboardingViewModel

/** Jobs 1, 2, 4 and 5 from the app's start: welcome, signing up through the screens, recovery, linking. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class OnboardingTest {
    /**
     * A queued dispatcher for the screens' coroutines: the stand-in answers a waiting call (the
     * link) from its own thread, and this brings the screen back to the main thread, as the app's
     * main dispatcher does.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Every test method gets a new IceChatApp, but lifecycle keeps the first Application it saw in
     * a static AndroidViewModelFactory, which would hand OnboardingViewModel an earlier test's Core.
     */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    private fun unique(name: String) = "$name${System.nanoTime() % 1_000_000}"

    /** Clicks [text], scrolled into view where it sits in a scrolling column. */
    private fun tap(text: String) {
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun fields() = compose.onAllNodes(hasSetTextAction())

    /** Welcome -> a new username -> the recovery key screen. */
    private fun signUpToTheRecoveryKey() {
        tap("Create account")
        await("Choose a username")
        fields()[0].performTextInput(unique("ann"))
        tap("Continue")
        await("I wrote them down")
    }

    @Test
    fun newInstallShowsWelcome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Create account")
            compose.onNodeWithText("I already have an account").assertExists()
        }
    }

    @Test
    fun accountMadeThroughTheScreensReachesHomeAndARestartOpensIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signUpToTheRecoveryKey()
            var words = emptyList<String>()
            scenario.onActivity { words = ViewModelProvider(it)[OnboardingViewModel::class.java].recoveryWords }
            tap("I wrote them down")
            await("Check your words")
            // The screen asks for the words at a few positions, labelled "WORD n".
            val asked = compose.onAllNodes(hasText("WORD ", substring = true)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].first().text.removePrefix("WORD ").toInt() }
            asked.forEachIndexed { i, n -> fields()[i].performTextInput(words[n - 1]) }
            tap("Confirm")
            await("Choose a 6-digit PIN")
            repeat(2) { "123456".forEach { d -> tap("$d") } }
            await("Not now")
            tap("Not now")
            await("Chats")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Chats")
            compose.onNodeWithText("Create account").assertDoesNotExist()
        }
    }

    @Test
    fun everyRecoveryWordIsShownWhole() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signUpToTheRecoveryKey()
            // One of the longest words the core gives goes first, so a narrow grid would cut it.
            val words = listOf("mountain") + shownWords(scenario).value.drop(1)
            shownWords(scenario).value = words
            await("mountain")
            // Each word, measured in Android's monospace font at its size, fits the room its cell
            // gives it (Robolectric's default graphics measure no fonts).
            val mono = Font.createFont(Font.TRUETYPE_FONT, javaClass.getResourceAsStream("/fonts/DroidSansMono.ttf"))
            for (word in words.toSet()) compose.onAllNodesWithText(word).fetchSemanticsNodes().forEach { node ->
                val layout = mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput
                val px = with(layout.density) { layout.style.fontSize.toPx() }
                val width = mono.deriveFont(px).getStringBounds(word, FontRenderContext(null, true, true)).width
                assertTrue("$word: $width > ${layout.constraints.maxWidth}", width <= layout.constraints.maxWidth)
            }
        }
    }

    /** The words the recovery key screen shows (their setter is private to the view model). */
    @Suppress("UNCHECKED_CAST")
    private fun shownWords(scenario: ActivityScenario<MainActivity>): MutableState<List<String>> {
        var state: MutableState<List<String>>? = null
        scenario.onActivity {
            state = OnboardingViewModel::class.java.getDeclaredField("recoveryWords\$delegate")
                .apply { isAccessible = true }.get(ViewModelProvider(it)[OnboardingViewModel::class.java]) as MutableState<List<String>>
        }
        return state!!
    }

    @Test
    fun usernameBreakingTheRulesShowsThemAndStays() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Create account")
            await("Choose a username")
            fields()[0].performTextInput("no!")
            tap("Continue")
            await(OnboardingViewModel.USERNAME_RULES)
            compose.onNodeWithText("Choose a username").assertExists()
        }
    }

    /** Another phone in the same process; returns its client and the recovery words of [name]. */
    private fun otherPhone(name: String): Pair<IceClient, List<String>> {
        val app = ApplicationProvider.getApplicationContext<IceChatApp>()
        val client = IceClient(
            ClientConfig(File(app.filesDir, "$name.db").path, ByteArray(32), app.filesDir.path,
                app.getString(R.string.server_url), null, ByteArray(0), ByteArray(0)),
        )
        return client to runBlocking { client.createAccount(name, null, "android") }.recoveryWords
    }

    @Test
    fun recoveryWithTheWordsOfAnAccountMadeElsewhereSignsIn() {
        val name = unique("otto")
        val (_, words) = otherPhone(name)
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("I already have an account")
            tap("Recover with recovery key")
            await("Recover your account")
            fields()[0].performTextInput(name)
            fields()[1].performTextInput(words.joinToString(" "))
            tap("Recover")
            await("Chats")
        }
    }

    @Test
    fun linkingThisPhoneToAnAccountOnAnotherSignsIn() {
        val (old, _) = otherPhone(unique("lea"))
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("I already have an account")
            tap("Link to existing device")
            // The old phone scans the code this one shows.
            val code = hasText("icechat://link?", substring = true)
            compose.waitUntil(10_000) { compose.onAllNodes(code).fetchSemanticsNodes().isNotEmpty() }
            val qr = compose.onNode(code).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            runBlocking { old.linkDeviceWith(qr, null) }
            await("Chats")
        }
    }
}
