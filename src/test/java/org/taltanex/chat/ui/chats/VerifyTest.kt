/*
 * Checks the safety-number screen against a second client, bob, built in the same process as this
 * phone's account. Field initializers run in order: n gives every username a shared suffix, bob's
 * account is made, and the init block then creates this phone's account, looks bob up and writes
 * to him so he shows under Contacts. openVerify walks from home to bob's safety-number screen, and
 * scan grants the camera permission, registers a camera and sets a QR image before it. Each test
 * compares what bob's client computes for this phone with what the screen shows or with the
 * verified flag the scan sets.
 */
package org.taltanex.chat.ui.chats

import android.Manifest
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.camera.lifecycle.StandInCamera
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.ui.components.qrImage

/** Job 18 from the app's start: this phone verifies Bob on the safety-number screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class VerifyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()
    /**
     * Shared suffix, e.g. 123456 gives "bob123456" and "me123456".
     */
    private val n = System.nanoTime() % 1_000_000
    /**
     * Declared before the init block, so bob's account exists when init looks "bob$n" up.
     */
    private val bob = other("bob$n")
    private val bobPeer: ByteArray
    private val me: ByteArray

    init {
        bobPeer = runBlocking {
            app.core.client.createAccount("me$n", null, "android")
            app.core.client.lookupUsername("bob$n").also {
                // Writing to bob makes him a contact, which openVerify needs to find him under
                // Contacts.
                app.core.client.sendTextTo(ConversationId.Peer(it), "hello bob")
            }
        }
        me = app.core.client.account()!!.accountId
    }

    /**
     * Cleared after each test so no later test's camera sees this test's image.
     */
    @After fun emptyScene() { StandInCamera.scene = null }

    private fun other(name: String) = IceClient(
        ClientConfig(File(app.filesDir, "$name.db").path, ByteArray(32), app.filesDir.path,
            "https://localhost:8443", null, ByteArray(0), ByteArray(0)),
    ).also { runBlocking { it.createAccount(name, null, "android") } }

    /** Waits for [text], running the main looper too: the scanner reports from its decoder thread. */
    private fun await(text: String) = compose.waitUntil(10_000) {
        // Idling the main looper lets results posted from the decoder thread reach the screen
        // between checks.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()

    /** Home → Contacts → Bob's profile → the safety-number screen. */
    private fun openVerify() {
        await("Contacts")
        tap("Contacts")
        await("bob$n")
        tap("bob$n")
        await("View safety number")
        tap("View safety number")
        // The awaited text is uppercased, matching the heading as shown.
        await("Verify safety number".uppercase())
    }

    /** Holds [qr] in front of the (stand-in) camera and scans it. */
    private fun scan(qr: ByteArray) {
        // Granted beforehand so scanning goes ahead without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers a camera with default characteristics so the camera system has one to open.
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The bitmap drawn from qr is what the camera reports seeing.
        StandInCamera.scene = qrImage(qr).asAndroidBitmap()
        tap("Scan their code")
    }

    @Test
    fun bothSidesSeeTheSameSafetyNumber() {
        // bob's own view of the safety number for his chat with this phone.
        val theirs = runBlocking { bob.safetyNumber(me) }.groups
        ActivityScenario.launch(MainActivity::class.java).use {
            openVerify()
            // The content description joins the groups with single spaces after "Safety number ".
            compose.onNodeWithContentDescription("Safety number " + theirs.joinToString(" ")).assertExists()
        }
    }

    @Test
    fun theirCodeScannedMarksThemVerified() {
        // bob's QR code for this phone, the one the screen expects.
        val qr = runBlocking { bob.safetyNumber(me) }.qr
        ActivityScenario.launch(MainActivity::class.java).use {
            openVerify()
            scan(qr)
            await("Safety numbers match. bob$n is verified.")
            await("Mark as not verified")
            assertEquals(true, runBlocking { app.core.client.contact(bobPeer) }?.verified)
        }
    }

    @Test
    fun anotherContactsCodeIsRefused() {
        val carol = other("carol$n")
        // carol's code for this phone, not bob's, so it must not match.
        val qr = runBlocking { carol.safetyNumber(me) }.qr
        ActivityScenario.launch(MainActivity::class.java).use {
            openVerify()
            scan(qr)
            await("These codes don't match.")
            // The refused scan leaves bob unverified.
            assertEquals(false, runBlocking { app.core.client.contact(bobPeer) }?.verified)
        }
    }
}
