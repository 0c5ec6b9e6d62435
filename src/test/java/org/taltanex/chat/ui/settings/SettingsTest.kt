/*
 * Drives the Settings tab and its pages under Robolectric. Most tests create an account on the
 * app's core client, launch MainActivity and open the Settings tab through settings or
 * openSettings, then act through Compose. Each checks the result where it lands: the core client's
 * state, AppPrefs values, colours the window draws, text layout, package manager component states,
 * or a second IceClient. Tests that change AppPrefs restore them in finally blocks, so the change
 * does not outlast the test even when an assertion fails. Two tests use openSettings together with
 * the Phones helper instead of settings.
 */
package org.taltanex.chat.ui.settings

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLegacyCanvas
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.MainActivity
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.EventListener
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.ui.chats.Phones
import org.taltanex.chat.ui.components.StickerPacks
import org.taltanex.chat.ui.theme.IcePalettes

/** Jobs 24-26 (with the recovery PIN), 29 and 30 from the app's start, with an account on this phone: the Settings tab and its pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class SettingsTest {
    /**
     * An empty rule starts no activity; ActivityScenario launches MainActivity and the rule finds
     * its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so every access reads the application of the test now running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<IceChatApp>()

    /**
     * Appends a number below 1,000,000 from nanoTime, e.g. "sam" becomes "sam48213", so account
     * names differ between tests.
     */
    private fun unique(name: String) = "$name${System.nanoTime() % 1_000_000}"

    /**
     * Unlike DevicesTest's await, this does not idle the main looper; it fails after 10,000 ms.
     */
    private fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks [node], scrolled into view where it sits in a scrolling column. */
    private fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo fails outside a scrolling container; runCatching ignores that, so the
        // click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Makes the account [name] on this phone, starts the app and opens its Settings tab. */
    private fun settings(name: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        // The account must exist before launch, so the app opens on it rather than on the welcome
        // screen.
        runBlocking { app.core.client.createAccount(name, null, "android") }
        openSettings(block)
    }

    /** Starts the app on this phone's account and opens its Settings tab. */
    private fun openSettings(block: (ActivityScenario<MainActivity>) -> Unit) {
        // use closes the scenario after the block, even when the block throws.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            await("Settings")
            tap(compose.onNodeWithText("Settings"))
            // The licence card's label shows that the Settings tab has rendered before the block
            // runs.
            await("CURRENT TIER")
            block(scenario)
        }
    }

    @Test
    fun settingsTabShowsTheUsernameAndTheLicenceCard() {
        val name = unique("sam")
        settings(name) {
            await("@$name")
            await("FREE")
            // A new account is on the free tier, so both ways to get a key are offered.
            compose.onNodeWithText("Redeem key").assertExists()
            compose.onNodeWithText("Buy key").assertExists()
        }
    }

    @Test
    fun aKeyInTheRedeemDialogIsRefusedAndTheDialogSaysSo() {
        settings(unique("rae")) {
            tap(compose.onNodeWithText("Redeem key"))
            await("Enter the licence key you received.")
            // Any key the server does not accept would do; only the refusal message is checked.
            compose.onNode(hasSetTextAction()).performTextInput("ABCD-EFGH-IJKL")
            compose.onNodeWithText("Redeem").performClick()
            await("That key isn't valid, or it has already been used.")
            // A refused key leaves the tier unchanged.
            compose.onNodeWithText("FREE").assertExists()
        }
    }

    @Test
    fun readReceiptsTurnedOffAreStoredAndReachTheCore() {
        settings(unique("rey")) {
            val toggle = compose.onNodeWithContentDescription("Read receipts")
            tap(toggle)
            // Polls the core with runBlocking inside waitUntil until its privacy settings report
            // read receipts off.
            compose.waitUntil(10_000) { runBlocking { !app.core.client.privacy().readReceipts } }
            toggle.assertIsOff()
            // The synced settings must agree with the core's privacy settings.
            assertFalse(runBlocking { app.core.client.syncedSettings().readReceipts })
        }
    }

    @Test
    fun aNewDisplayNameShowsInTheHeaderAndAtTheOtherClient() {
        val name = unique("kim")
        val bobName = unique("bob")
        val bob = IceClient(
            ClientConfig(File(app.filesDir, "$bobName.db").path, ByteArray(32), app.filesDir.path,
                "https://localhost:8443", null, ByteArray(0), ByteArray(0)),
        )
        // An unlimited channel, so trySend from the listener never fails for lack of room.
        val inbox = Channel<IceEvent>(Channel.UNLIMITED)
        bob.start(EventListener { inbox.trySend(it) })
        runBlocking { bob.createAccount(bobName, null, "android") }
        settings(name) {
            // Bob holds a chat with us, so our profile reaches him.
            val me = runBlocking { bob.lookupUsername(name).also { bob.sendTextTo(ConversationId.Peer(it), "hi") } }
            // The username appears more than once; the first match opens the profile editor.
            tap(compose.onAllNodesWithText("@$name").onFirst())
            await("Edit profile")
            compose.onNode(hasSetTextAction()).performTextInput("Kim Frost")
            tap(compose.onNodeWithText("Save"))
            await("Kim Frost")
            // Saving returns to the Settings tab.
            compose.onNodeWithText("CURRENT TIER").assertExists()
            runBlocking {
                // Drains Bob's events until a ProfileUpdated whose peer equals me, compared by
                // content with contentEquals; withTimeout fails the test after 5,000 ms.
                withTimeout(5_000) { while (inbox.receive().let { it !is IceEvent.ProfileUpdated || !it.peer.contentEquals(me) }) Unit }
                assertEquals("Kim Frost", bob.contact(me)?.displayName)
            }
        }
        bob.stop()
    }

    @Test
    fun aPalettePickedInAppearanceChangesTheThemeColours() {
        // Read before launch, so the same prefs object is checked and reset.
        val prefs = AppPrefs.of(app).appearance
        try {
            settings(unique("pat")) { scenario ->
                tap(compose.onNodeWithText("Appearance"))
                await("Palette")
                // "Sakura" is also an app icon; the palette pills come first.
                tap(compose.onAllNodesWithText("Sakura").onFirst())
                compose.waitForIdle()
                // The pick is stored by the id "sakura".
                assertEquals("sakura", prefs.themeId.value)
                scenario.onActivity {
                    // The activity's window background is a ColorDrawable holding the palette's bg
                    // colour.
                    assertEquals(IcePalettes.sakura.bg.toArgb(), (it.window.decorView.background as ColorDrawable).color)
                }
            }
        } finally {
            prefs.resetAll(app)
        }
    }

    @Test
    fun aWallpaperChosenInAppearanceIsDrawnInAChat() {
        // Phones drives the chat screens; it is closed in finally.
        val p = Phones(compose)
        try {
            openSettings {
                tap(compose.onNodeWithText("Appearance"))
                tap(compose.onNodeWithText("Colour"))
                // The eleventh swatch is #E0F2FE.
                tap(compose.onAllNodesWithContentDescription("Wallpaper colour")[10])
                // The stored value is the swatch as lower-case ARGB hex with full alpha: #E0F2FE
                // becomes "ffe0f2fe".
                compose.waitUntil(10_000) { AppPrefs.of(app).appearance.wallpaper.value.value == "ffe0f2fe" }
            }
            p.openChat().use { scenario ->
                p.await("end-to-end encrypted")
                // Robolectric's canvas keeps what the chat draws: the wallpaper fills the screen.
                compose.waitUntil(10_000) { 0xFFE0F2FE.toInt() in screenFills(scenario) }
            }
        } finally {
            AppPrefs.of(app).appearance.resetAll(app)
            p.close()
        }
    }

    /** The colours of the rectangles the activity's window fills from edge to edge when drawn. */
    private fun screenFills(scenario: ActivityScenario<MainActivity>): List<Int> {
        // Assigned inside onActivity, which runs the block before returning, so the value is set
        // by the time it is returned.
        var colors = emptyList<Int>()
        scenario.onActivity {
            val v = it.window.decorView
            // A bitmap the size of the decor view receives the draw.
            val canvas = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))
            v.draw(canvas)
            // Robolectric's legacy canvas shadow records every drawRect together with its Paint.
            val drawn = shadowOf(canvas) as ShadowLegacyCanvas
            // Keeps only rectangles that start at or left of 0 and reach the full width; with
            // none, the list is empty.
            colors = (0 until drawn.rectPaintHistoryCount).map { i -> drawn.getDrawnRect(i) }
                .filter { r -> r.left <= 0f && r.right >= v.width }.map { r -> r.paint.color }
        }
        return colors
    }

    @Test
    fun theTextSizeScalesASettingsLabel() {
        try {
            settings(unique("tex")) {
                tap(compose.onNodeWithText("Appearance"))
                await("Text size")
                val label = compose.onNodeWithText("Text size")
                // The label's font size in pixels, as its text is laid out.
                val size = {
                    val input = mutableListOf<TextLayoutResult>()
                        .also { label.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput
                    with(input.density) { input.style.fontSize.toPx() }
                }
                val before = size()
                // The bubble corner slider comes first.
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
                    .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
                // The label confirms the new setting took effect before the size is measured
                // again.
                await("150 %")
                compose.waitUntil(10_000) { size() > before }
            }
        } finally {
            AppPrefs.of(app).appearance.resetAll(app)
        }
    }

    @Test
    fun aPickedAppIconEnablesItsAliasAndDisablesIce() {
        // Builds the component name from the alias, e.g. ".IconSakura" gives
        // "org.taltanex.chat.IconSakura".
        val state = { alias: String -> app.packageManager.getComponentEnabledSetting(ComponentName(app, "org.taltanex.chat$alias")) }
        try {
            settings(unique("ico")) {
                tap(compose.onNodeWithText("Appearance"))
                await("App icon")
                // The palette pills come first; the last "Sakura" is the icon.
                tap(compose.onAllNodesWithText("Sakura").onLast())
                compose.waitUntil(10_000) { state(".IconSakura") == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
                // Picking another icon disables the .IconIce alias.
                assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(".IconIce"))
            }
        } finally {
            // Switches back to the "ice" icon, undoing both component changes.
            AppPrefs.of(app).appearance.setAppIcon(app, "ice")
        }
    }

    @Test
    fun aStickerPackHiddenInSettingsIsStoredAsHidden() {
        // Any pack would do; the first one listed is used.
        val pack = StickerPacks.all(app).first()
        try {
            settings(unique("sid")) {
                tap(compose.onNodeWithContentDescription("Show ${pack.name}"))
                // The pack counts as hidden once its id is in hiddenStickerPacks.
                compose.waitUntil(10_000) { pack.id in AppPrefs.of(app).hiddenStickerPacks.value }
            }
        } finally {
            AppPrefs.of(app).setStickerPackHidden(pack.id, false)
        }
    }

    @Test
    fun aStickerPackMovedUpLeadsTheStickerPanelsTabs() {
        val packs = StickerPacks.all(app)
        val p = Phones(compose)
        try {
            openSettings {
                tap(compose.onNodeWithContentDescription("Move ${packs[1].name} up"))
                // Moving the second pack up puts it first in the stored order.
                compose.waitUntil(10_000) { AppPrefs.of(app).stickerPackOrder.value.firstOrNull() == packs[1].id }
            }
            p.openChat().use {
                p.await("end-to-end encrypted")
                compose.onNodeWithContentDescription("Stickers").performClick()
                // Waits for the sticker panel's tabs to show.
                p.awaitLabel(packs[0].name)
                val left = { name: String -> compose.onNodeWithContentDescription(name).fetchSemanticsNode().boundsInRoot.left }
                // Compares the tabs' left edges: the moved pack's tab now lies left of the former
                // first pack's.
                assertTrue(left(packs[1].name) < left(packs[0].name))
            }
        } finally {
            // An empty order removes the custom ordering.
            AppPrefs.of(app).setStickerPackOrder(emptyList())
            p.close()
        }
    }

    @Test
    fun anAboutRowOpensItsText() {
        settings(unique("abe")) {
            tap(compose.onNodeWithText("Audit status"))
            await("This is a preview. The app and its cryptography have not yet been independently audited.")
        }
    }

    @Test
    fun aRecoveryPinTypedTwiceIsSetAndRecoveryThenNeedsIt() {
        val name = unique("pia")
        // The recovery words from account creation, joined by spaces, feed the recovery attempts
        // below.
        val words = runBlocking { app.core.client.createAccount(name, null, "android").recoveryWords }.joinToString(" ")
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Settings")
            tap(compose.onNodeWithText("Settings"))
            tap(compose.onNodeWithText("Recovery PIN"))
            tap(compose.onNodeWithText("Change PIN"))
            // Taps each digit key in turn; onLast picks the key when the digit also appears
            // elsewhere on screen.
            fun type(pin: String) = pin.forEach { compose.onAllNodesWithText("$it").onLast().performClick() }
            type("123456")
            type("654321")
            // Two different PINs are rejected, and the flow starts over.
            await("The PINs didn't match. Try again.")
            type("123456")
            type("123456")
            await("Your new Recovery PIN is set. You'll need it with your Recovery Key to restore your account.")
        }
        // Builds a fresh client on its own database; it is never started.
        val phone = { n: String ->
            IceClient(ClientConfig(File(app.filesDir, "$n.db").path, ByteArray(32), app.filesDir.path,
                "https://localhost:8443", null, ByteArray(0), ByteArray(0)))
        }
        // Recovery without the PIN must throw; runCatching turns the throw into a failure result.
        assertTrue(runCatching { runBlocking { phone(unique("np")).recoverAccount(name, words, null, "android") } }.isFailure)
        // With the PIN, recovery must succeed; a throw here fails the test.
        runBlocking { phone(unique("np")).recoverAccount(name, words, "123456", "android") }
    }
}
