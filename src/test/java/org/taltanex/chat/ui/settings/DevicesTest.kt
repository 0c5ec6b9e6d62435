/*
 * Drives the Devices page of Settings end to end under Robolectric. The app's core client owns the
 * account, and further IceClient instances, each on its own database file, act as the other
 * phones. Helpers build an owner account with one sent message and link a new client either
 * through the core or by scanning its QR code on screen. Each test then taps through the Compose
 * UI and checks both the screen text and what the clients report. Scanning relies on
 * StandInCamera.scene, which is static, so @After clears it.
 */
package org.taltanex.chat.ui.settings

import android.Manifest
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.camera.lifecycle.StandInCamera
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.MainActivity
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.EventListener
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.ui.components.qrImage

/** Jobs 31 and 32 from the app's start: this phone and new phones of its account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
@OptIn(DelicateCoroutinesApi::class)
class DevicesTest {
    /**
     * An empty rule starts no activity itself; each test launches MainActivity with
     * ActivityScenario and the rule finds that composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Getters rather than stored values, so every access reads the application of the test now
     * running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<IceChatApp>()
    private val core get() = app.core

    /** Each test has a new IceChatApp; lifecycle's static factory would keep an earlier one. */
    @Before
    fun forgetEarlierApplication() {
        // The field is private, so reflection opens it; set(null, null) writes null into the
        // static field, since the receiver is ignored for statics.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Without this, a later test's scanner could still decode a QR bitmap left behind here.
     */
    @After fun emptyScene() { StandInCamera.scene = null }

    /**
     * Appends a number below 1,000,000 taken from nanoTime, e.g. "owner" becomes "owner482913", so
     * account names and database files differ between calls and tests.
     */
    private fun unique(name: String) = "$name${System.nanoTime() % 1_000_000}"

    /** Another install: its own database, so not yet on any account. */
    private fun newPhone() = IceClient(
        ClientConfig(File(app.filesDir, "${unique("phone")}.db").path, ByteArray(32), app.filesDir.path,
            "https://localhost:8443", null, ByteArray(0), ByteArray(0)),
    ).also { it.start(EventListener { }) }

    /** This phone's account, with one message sent so there is history to pass on. */
    private fun owner() = runBlocking {
        // The account is made on the app's core, so MainActivity starts signed in.
        core.client.createAccount(unique("owner"), null, "android")
        val pal = unique("pal")
        // The pal lives on a separate client, so the message below goes to another account.
        newPhone().createAccount(pal, null, "android")
        // lookupUsername turns the pal's name into the id ConversationId.Peer takes; this one
        // message is the history the first test expects to arrive on the linked phone.
        core.client.sendTextTo(ConversationId.Peer(core.client.lookupUsername(pal)), "before linking")
    }

    /** Links [phone] through the core, as this phone's account would from elsewhere. */
    private fun linkedByCore(phone: IceClient) = runBlocking {
        // The new phone starts the request; the owner approves its qr() string; only then does the
        // phone finish with complete.
        val req = phone.beginLink()
        core.client.linkDevice(req.qr())
        req.complete("android")
    }

    private fun tap(text: String) {
        val node = compose.onNodeWithText(text)
        // performScrollTo fails for a node outside a scrolling container; runCatching swallows
        // that, so the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Waits for [text], running the main looper too: the scanner reports from its decoder thread. */
    private fun await(text: String) = compose.waitUntil(10_000) {
        // Each poll runs the tasks queued on the main looper; the scanner's results would
        // otherwise wait there. waitUntil fails after 10,000 ms.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Home -> Settings -> Devices. */
    private fun openDevices() {
        await("Settings")
        tap("Settings")
        // The devices row, below the licence card's "Devices" figure.
        compose.onAllNodesWithText("Devices").onLast().apply { runCatching { performScrollTo() } }.performClick()
        // The page's section header shows that Devices has opened.
        await("YOUR DEVICES")
    }

    /** Holds the QR code of [text] in front of the (stand-in) camera the link screen opens. */
    private fun scan(text: String) {
        // The link screen needs the camera permission before it opens the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers camera "0" with Robolectric's CameraManager shadow, so the device reports one
        // camera.
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Set last, once a camera exists to show it.
        StandInCamera.scene = qrImage(text).asAndroidBitmap()
    }

    @Test
    fun scanningTheNewPhonesCodeLinksItWithItsHistory() {
        owner()
        val phone = newPhone()
        val req = runBlocking { phone.beginLink() }
        // complete runs on an IO thread while the UI approves the link; its result is awaited only
        // after the screen reports "Device linked".
        val joined = GlobalScope.async(Dispatchers.IO) { req.complete("android") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openDevices()
            scan(req.qr())
            tap("Link new device")
            await("Link this device?")
            tap("Link device")
            await("Device linked")
            runBlocking { joined.await() }
            // One message, the one owner() sent.
            await("History sent (1 messages)")
            tap("Done")
            await("Device 2")
            compose.onNodeWithText("This device").assertExists()
            // The owner's phone and the new one.
            assertEquals(2, runBlocking { phone.devices() }.size)
            val chat = runBlocking { phone.conversations() }.single()
            // Reads at most 10 messages of the only conversation; the history carried exactly the
            // message sent before linking.
            assertEquals(listOf("before linking"), runBlocking { phone.messages(chat.peer, 10u) }.map { it.body })
        }
    }

    @Test
    fun aRenameShowsAndRemovingTheOtherDeviceDropsIt() {
        owner()
        val phone = newPhone()
        linkedByCore(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            openDevices()
            await("Device 2")
            // "Device 1" is the owner's phone here, the one this screen runs on.
            tap("Device 1")
            tap("Rename this device")
            compose.onNode(hasSetTextAction()).performTextInput("Desk phone")
            tap("Save")
            await("Desk phone")
            // The new phone sees the owner's device, the one that is not its thisDevice, under the
            // new name, so a rename reaches other devices.
            assertEquals("Desk phone", runBlocking { phone.devices() }.single { !it.thisDevice }.name)
            tap("Device 2")
            tap("Remove device")
            tap("Remove")
            // Waits for the row to vanish rather than for a text to appear.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Device 2").fetchSemanticsNodes().isEmpty() }
            // Only this phone remains on the account.
            assertEquals(1, runBlocking { core.client.devices() }.size)
        }
    }

    @Test
    fun unlinkingThisDeviceLandsOnWelcome() {
        owner()
        linkedByCore(newPhone())
        ActivityScenario.launch(MainActivity::class.java).use {
            openDevices()
            tap("Device 1")
            tap("Unlink this device")
            tap("Unlink")
            // After unlinking, the app shows its welcome screen, which offers "Create account".
            await("Create account")
            compose.onNodeWithText("YOUR DEVICES").assertDoesNotExist()
        }
    }

    @Test
    fun linkingPastTheAllowanceShowsTheLimit() {
        owner()
        // With the owner's phone, the account now has two devices.
        linkedByCore(newPhone())
        val req = runBlocking { newPhone().beginLink() }
        ActivityScenario.launch(MainActivity::class.java).use {
            openDevices()
            scan(req.qr())
            tap("Link new device")
            await("Link this device?")
            // A third device joins while the screen is open, so the server refuses the fourth.
            linkedByCore(newPhone())
            tap("Link device")
            // The refusal comes from the server when "Link device" is pressed, not when the code
            // is scanned.
            await("You've reached your licence's device limit. Remove one or upgrade.")
            tap("Back")
            // Back on the list, the limit is shown as 3 devices on Free.
            await("You've reached 3 devices on Free. Remove one or upgrade.")
            compose.onNodeWithText("Link new device").assertIsNotEnabled()
        }
    }
}
