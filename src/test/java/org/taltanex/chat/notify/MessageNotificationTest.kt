/*
 * Checks the background-running prompt and message notifications, starting from MainActivity. The
 * extra users are separate IceClient instances, each on its own database file. The prompt test
 * opens the activity twice and expects Not now only the first time. The notification test stops
 * the activity so the app is in the background, has another user send a text, and polls the shadow
 * NotificationManager until something is posted. It then launches the activity with that
 * notification's saved content intent and expects the chat to open. The last test mutes one sender
 * and expects only the other sender's notification.
 */
package org.taltanex.chat.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.MainActivity
import org.taltanex.chat.R
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.ui.hex

/** Job 28: the battery prompt; a message arriving while the app is in the background posts a notification that opens its chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class MessageNotificationTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()

    /** A second user's client, with its account [name]. */
    private fun user(name: String) = IceClient(
        ClientConfig(File(app.filesDir, "$name.db").path, ByteArray(32), app.filesDir.path,
            app.getString(R.string.server_url), null, ByteArray(0), ByteArray(0)),
    ).also { runBlocking { it.createAccount(name, null, "android") } }

    @Test
    fun withoutABatteryExemptionHomeAsksOnceToRunInTheBackground() {
        // A signed-in account, so the home screen is shown rather than onboarding.
        runBlocking { app.core.client.createAccount("cy${System.nanoTime() % 1_000_000}", null, "android") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Not now").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Not now").performClick()
            // Waiting until no Not now text remains confirms that the prompt closed before the
            // second launch.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Not now").fetchSemanticsNodes().isEmpty() }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Chats").fetchSemanticsNodes().isNotEmpty() }
            // On the second launch home opens with no prompt.
            compose.onNodeWithText("Not now").assertDoesNotExist()
        }
    }

    @Test
    fun messageInTheBackgroundPostsANotificationThatOpensTheChat() {
        val stamp = System.nanoTime() % 1_000_000
        runBlocking { app.core.client.createAccount("ann$stamp", null, "android") }
        Push.apply(app)
        val bob = user("bob$stamp")
        // Each side's id is looked up from the other client: bobId is compared with the
        // notification's extra, and annId addresses Bob's message.
        val bobId = runBlocking { app.core.client.lookupUsername("bob$stamp") }
        val annId = runBlocking { bob.lookupUsername("ann$stamp") }
        var posted: Notification? = null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Chats").fetchSemanticsNodes().isNotEmpty() }
            scenario.moveToState(Lifecycle.State.CREATED)
            // Sent after the activity has stopped, so it arrives while the app is in the
            // background.
            runBlocking { bob.sendTextTo(ConversationId.Peer(annId), "hi ann") }

            val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s in all,
            // stopping once any notification is posted.
            repeat(100) { if (posted == null) { shadowOf(Looper.getMainLooper()).idle(); posted = nm.allNotifications.firstOrNull(); Thread.sleep(50) } }
            val n = posted!!
            assertEquals("messages", n.channelId)
            // The title is the sender's username with an @ prefix, for example @bob123456.
            assertEquals("@bob$stamp", n.extras.getString(Notification.EXTRA_TITLE))
            // The tap opens MainActivity on that chat.
            val tap = shadowOf(n.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component?.className)
            // The peer extra carries Bob's id in the form hex() gives.
            assertEquals(bobId.hex(), tap.getStringExtra("org.taltanex.chat.PEER"))
        }
        // Tapped, it opens the chat with the message.
        ActivityScenario.launch<MainActivity>(shadowOf(posted!!.contentIntent).savedIntent).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("hi ann").fetchSemanticsNodes().isNotEmpty() }
            // The Voice call button is looked for as a sign that the chat screen opened.
            compose.onAllNodesWithContentDescription("Voice call").onFirst().assertExists()
        }
    }

    @Test
    fun aMutedChatPostsNoNotification() {
        val stamp = System.nanoTime() % 1_000_000
        runBlocking { app.core.client.createAccount("ann$stamp", null, "android") }
        // Starts the core so it handles incoming events; this test launches no activity.
        app.core.start()
        val bob = user("bob$stamp")
        val carl = user("carl$stamp")
        val ann = ConversationId.Peer(runBlocking { bob.lookupUsername("ann$stamp") })
        runBlocking {
            val bobId = app.core.client.lookupUsername("bob$stamp")
            app.core.client.sendTextTo(ConversationId.Peer(bobId), "talk later")
            // Muted with the largest ULong value, so the mute has no earlier end.
            app.core.client.setMuted(bobId, ULong.MAX_VALUE)
            bob.sendTextTo(ann, "are you there?")
            carl.sendTextTo(ann, "hello")
        }
        // Events come in order: once Carl's notification is up, Bob's message has been handled too.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits up to 100 × 50 ms = 5 s for the first notification.
        repeat(100) { if (nm.allNotifications.isEmpty()) Thread.sleep(50) }
        // Then lets Core finish its notification work before the list is checked.
        runBlocking { app.core.awaitNotifications() }
        // Exactly one notification, Carl's; Bob's muted message posted none.
        assertEquals(listOf("@carl$stamp"), nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }
}
