package org.taltanex.chat.ui.chats

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.MainActivity
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.EventListener
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.Message
import org.taltanex.chat.ui.hex

/**
 * This phone (the app, with an account made before it starts) and a second user's client in the
 * same process, as the conversation tests use them.
 */
internal class Phones(private val compose: ComposeTestRule) {
    val app: IceChatApp = ApplicationProvider.getApplicationContext()
    val me: ByteArray
    val other: IceClient
    val otherId: ByteArray

    /** What the other user's phone was told, in order. */
    val events: MutableList<IceEvent> = java.util.Collections.synchronizedList(ArrayList())

    init {
        val mine = unique("ann")
        val theirs = unique("bob")
        runBlocking { app.core.client.createAccount(mine, null, "android") }
        me = app.core.client.account()!!.accountId
        other = IceClient(
            ClientConfig(File(app.filesDir, "$theirs.db").path, ByteArray(32), File(app.filesDir, theirs).apply { mkdirs() }.path,
                "https://localhost:8443", null, ByteArray(0), ByteArray(0)),
        )
        other.start(EventListener { events += it })
        runBlocking { other.createAccount(theirs, null, "android") }
        otherId = other.account()!!.accountId
    }

    /** Stops both clients, so no later test gets their events. */
    fun close() {
        other.stop()
        app.core.stop()
    }

    /** The app from its start, opening the chat with the other user as a notification tap does. */
    fun openChat(): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java).putExtra("org.taltanex.chat.PEER", otherId.hex()),
    )

    /** What the other user's phone holds of the chat with this one. */
    fun theirs(): List<Message> = runBlocking { other.messages(me, 50u) }

    fun mine(): List<Message> = runBlocking { app.core.client.messages(otherId, 50u) }

    /** The other user writes to this phone. */
    fun say(text: String, replyTo: Long? = null): Message =
        runBlocking { other.sendTextTo(ConversationId.Peer(me), text, replyTo) }

    fun await(text: String) = awaitTrue { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun awaitLabel(label: String) = awaitTrue { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }

    /** Waits up to ten seconds; on a timeout the screens' semantics go to the test output. */
    fun awaitTrue(what: () -> Boolean) = runCatching { compose.waitUntil(10_000) { what() } }.onFailure { dump(); throw it }.getOrThrow()

    private fun dump() {
        val roots = compose.onAllNodes(androidx.compose.ui.test.isRoot())
        repeat(roots.fetchSemanticsNodes().size) { println("ROOT $it\n" + roots[it].printToString(Int.MAX_VALUE)) }
    }

    private fun unique(name: String) = "$name${System.nanoTime() % 1_000_000}"
}
