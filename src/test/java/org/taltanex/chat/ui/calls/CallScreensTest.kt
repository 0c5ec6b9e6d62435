/*
 * Runs call scenarios from the app's start with two clients in one process: the app's own core
 * acts as Alice, and a second IceClient with its own CallManager acts as Bob. Setup clears the
 * lifecycle view-model factory, grants audio, camera and notification permissions, creates both
 * accounts and looks up each id from the other side. Each test acts on one side, Bob through
 * CallManager methods and Alice through the compose UI or a notification action. It then uses
 * await to step the main looper and compose until call states, screen text or notifications match.
 * The core's call log and call history are checked at the end.
 */
package org.taltanex.chat.ui.calls

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import org.taltanex.chat.call.CallManager
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.core.CallOutcome
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.EventListener
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.ui.hex

/** Jobs 33-36 (with the call bar) from the app's start: this phone is Alice; Bob is a second client in the process. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()
    /**
     * Suffix shared by both usernames and Bob's database file name, so runs do not collide.
     */
    private val n = System.nanoTime() % 1_000_000
    /**
     * A getter, so every read goes to app.core.calls as it is now rather than a reference captured
     * when the test was built.
     */
    private val alice get() = app.core.calls
    private lateinit var aliceId: ByteArray
    private lateinit var bob: IceClient
    private lateinit var bobCalls: CallManager
    private lateinit var bobId: ByteArray

    @Before
    fun twoAccounts() {
        // Lifecycle keeps the first Application in a static factory; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Granted up front so calls can use the microphone and camera and post notifications
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS)
        // Bob keeps his own database file in filesDir, named with the suffix, apart from Alice's.
        bob = IceClient(ClientConfig(File(app.filesDir, "bob$n.db").path, ByteArray(32), app.filesDir.path,
            "https://localhost:8443", null, ByteArray(0), ByteArray(0)))
        bobCalls = CallManager(app, bob)
        // Bob's events go straight to his call manager, so Alice's call signalling reaches
        // bobCalls with no UI on his side.
        bob.start(EventListener { bobCalls.onEvent(it) })
        runBlocking {
            app.core.client.createAccount("alice$n", null, "android")
            bob.createAccount("bob$n", null, "android")
            // Each id is looked up by the other client: aliceId is what Bob dials, and bobId is
            // the peer that Alice's chat and call log are keyed by.
            aliceId = bob.lookupUsername("alice$n")
            bobId = app.core.client.lookupUsername("bob$n")
        }
    }

    /** Runs the main looper, where both call managers work, until [cond] holds; its clock moves on
     *  10 ms a round, so short delays (an ended call's last words) pass. */
    private fun await(what: String, cond: () -> Boolean) {
        // A 10-second wall-clock deadline; the timeout message includes both call states to show
        // where the call stalled.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; alice=${alice.state.value} bob=${bobCalls.state.value}")
            // Each round moves Robolectric's main-looper clock 10 ms and runs what is due, then
            // lets compose settle; the 5 ms real sleep gives work done off the main looper time to
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            compose.waitForIdle()
            Thread.sleep(5)
        }
    }

    /**
     * Matches by substring, so "Calling…" also finds a longer text that contains it.
     */
    private fun awaitText(text: String) = await(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Unlike awaitText, this checks once and does not wait.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun incomingCallShowsTheRingingScreenAndDeclineEndsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // Bob dials Alice for a voice call; Alice's app should switch to the ringing screen.
            bobCalls.startOutgoing(aliceId, video = false)
            awaitText("Incoming voice call")
            compose.onNodeWithContentDescription("Decline").performClick()
            // Depending on timing, Bob's state either still shows the reason "Declined" or has
            // already been cleared to null, so either counts.
            await("bob sees the decline") { bobCalls.state.value?.endReason == "Declined" || bobCalls.state.value == null }
            await("the ringing screen leaves") { !shows("Incoming voice call") }
            // Asking for up to 10 entries, the log with Bob must hold exactly one, with the
            // outcome DECLINED.
            assertEquals(listOf(CallOutcome.DECLINED), app.core.client.callLog(bobId, 10u).map { it.outcome })
        }
    }

    @Test
    fun callFromTheConversationConnectsTogglesHangsUpAndIsListed() {
        // A camera for the video toggle (the host has none).
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The chat with Bob, opened as a notification tap opens it.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("org.taltanex.chat.PEER", bobId.hex())).use {
            // Seeing the "Voice call" button shows that the PEER extra opened the conversation
            // with Bob.
            await("the conversation") { compose.onAllNodesWithContentDescription("Voice call").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Voice call").performClick()

            awaitText("Calling…")
            await("bob rings") { bobCalls.state.value?.phase == CallPhase.Incoming }
            // Bob answers through his manager; only Alice's side goes through the UI.
            bobCalls.accept()
            await("connected") { alice.state.value?.phase == CallPhase.Connected }
            // "00:0" matches the timer during its first ten seconds, for example "00:03", which
            // shows the in-call screen is counting.
            await("the timer") { shows("00:0") }

            compose.onNodeWithContentDescription("Mute").performClick()
            await("muted") { alice.state.value?.muted == true }
            // Turning the camera on during the call is why it is listed below as "Outgoing video
            // call", although it started as voice.
            compose.onNodeWithContentDescription("Turn camera on").performClick()
            await("camera on") { alice.state.value?.cameraOn == true }
            await("bob sees video") { bobCalls.state.value?.remoteVideo == true }

            compose.onNodeWithContentDescription("Hang up").performClick()
            // Bob's side counts as ended when it is null or still in the Ended phase, since an
            // ended call can stay briefly before it is cleared.
            await("both ended") { alice.state.value == null && bobCalls.state.value.let { it == null || it.phase == CallPhase.Ended } }
            // Back in the conversation, which shows the call; then the calls tab lists it.
            awaitText("Outgoing video call")
            compose.onNodeWithContentDescription("Voice call").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Calls").performClick()
            awaitText("Outgoing video call")

            // Clear asks for confirmation; after "Clear history", the empty-list text and an empty
            // callHistory must agree.
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("Clear history").performClick()
            awaitText("No calls yet.")
            assertTrue(app.core.client.callHistory(10u).isEmpty())
        }
    }

    @Test
    fun aMinimisedCallShowsTheCallBarAndTheFloatingVideoWhichLeadBack() {
        // A camera for Bob's video (the host has none).
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            bobCalls.startOutgoing(aliceId, video = false)
            awaitText("Incoming voice call")
            compose.onNodeWithContentDescription("Accept").performClick()
            await("connected") { alice.state.value?.phase == CallPhase.Connected }
            // Minimising keeps the call connected and shows a bar whose description contains
            // "Return to the call".
            compose.onNodeWithContentDescription("Minimise").performClick()
            val bar = hasContentDescription("Return to the call", substring = true)
            await("the call bar") { compose.onAllNodes(bar).fetchSemanticsNodes().isNotEmpty() }
            // Bob's video floats over the app beside the bar.
            bobCalls.toggleCamera()
            val tile = hasContentDescription("Video call. Return to the call")
            await("the floating video") { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(tile).performClick()
            await("the call screen") { compose.onAllNodesWithContentDescription("Minimise").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Hang up").performClick()
            await("ended") { alice.state.value == null }
        }
    }

    @Test
    fun callMissedInTheBackgroundPostsTheMissedCallNotification() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // Moving the activity to CREATED takes it off screen, so the incoming call can only be
            // announced by a notification.
            scenario.moveToState(Lifecycle.State.CREATED)
            bobCalls.startOutgoing(aliceId, video = false)
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            await("the ringing notification") { nm.allNotifications.any { it.extras.getString("android.text")?.startsWith("Incoming voice call") == true } }
            // Bob hangs up before Alice answers, which should turn the ringing notification into a
            // missed call.
            bobCalls.hangup()
            await("the missed call notification") {
                nm.allNotifications.any { it.extras.getString("android.title") == "Missed voice call" }
            }
            // Once the missed call is posted, no notification whose text starts with "Incoming"
            // may remain.
            assertTrue(nm.allNotifications.none { it.extras.getString("android.text")?.startsWith("Incoming") == true })
        }
    }

    @Test
    fun answeringFromTheNotificationOpensTheCallAccepting() {
        // The app is not on screen; its connection takes the call.
        app.core.start()
        bobCalls.startOutgoing(aliceId, video = false)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The ringing notification is recognised by its category "call".
        await("the ringing notification") { nm.allNotifications.any { it.category == "call" } }
        val ringing = nm.allNotifications.first { it.category == "call" }
        // Takes the PendingIntent of the "Answer" action; the shadow's savedIntent is the Intent
        // it wraps, which launches MainActivity as a tap would.
        val answer = ringing.actions.first { it.title.toString() == "Answer" }.actionIntent
        ActivityScenario.launch<MainActivity>(shadowOf(answer).savedIntent).use {
            // Both sides reaching Connected shows that launching from the answer intent accepted
            // the call without any further tap.
            await("connected") { alice.state.value?.phase == CallPhase.Connected && bobCalls.state.value?.phase == CallPhase.Connected }
            await("the in-call screen") { shows("00:0") }
        }
    }
}
