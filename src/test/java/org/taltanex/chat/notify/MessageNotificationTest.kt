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

    @Test
    fun withoutABatteryExemptionHomeAsksOnceToRunInTheBackground() {
        runBlocking { app.core.client.createAccount("cy${System.nanoTime() % 1_000_000}", null, "android") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Not now").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Not now").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Not now").fetchSemanticsNodes().isEmpty() }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Chats").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Not now").assertDoesNotExist()
        }
    }

    @Test
    fun messageInTheBackgroundPostsANotificationThatOpensTheChat() {
        val stamp = System.nanoTime() % 1_000_000
        runBlocking { app.core.client.createAccount("ann$stamp", null, "android") }
        Push.apply(app)
        val bob = IceClient(
            ClientConfig(File(app.filesDir, "bob$stamp.db").path, ByteArray(32), app.filesDir.path,
                app.getString(R.string.server_url), null, ByteArray(0), ByteArray(0)),
        )
        runBlocking { bob.createAccount("bob$stamp", null, "android") }
        val bobId = runBlocking { app.core.client.lookupUsername("bob$stamp") }
        val annId = runBlocking { bob.lookupUsername("ann$stamp") }
        var posted: Notification? = null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Chats").fetchSemanticsNodes().isNotEmpty() }
            scenario.moveToState(Lifecycle.State.CREATED)
            runBlocking { bob.sendTextTo(ConversationId.Peer(annId), "hi ann") }

            val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            repeat(100) { if (posted == null) { shadowOf(Looper.getMainLooper()).idle(); posted = nm.allNotifications.firstOrNull(); Thread.sleep(50) } }
            val n = posted!!
            assertEquals("messages", n.channelId)
            assertEquals("@bob$stamp", n.extras.getString(Notification.EXTRA_TITLE))
            // The tap opens MainActivity on that chat.
            val tap = shadowOf(n.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component?.className)
            assertEquals(bobId.hex(), tap.getStringExtra("org.taltanex.chat.PEER"))
        }
        // Tapped, it opens the chat with the message.
        ActivityScenario.launch<MainActivity>(shadowOf(posted!!.contentIntent).savedIntent).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("hi ann").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription("Voice call").onFirst().assertExists()
        }
    }
}
