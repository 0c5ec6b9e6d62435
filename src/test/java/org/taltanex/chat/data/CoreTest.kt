/*
 * Exercises Core against a second IceClient in the same process. otherPhone builds a client on its
 * own database file, so each call gives a separate install. The first test sends text from Core's
 * client to the other user and waits on a channel fed by that user's event listener. The other
 * tests check that server refusals surface as IceException subtypes carrying a code, and that
 * recovery rejects altered words but accepts the right ones.
 */
package org.taltanex.chat.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.EventListener
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.IceException

/** The app's [Core] against the native core stand-in, with a second user in the same process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Another install: its own database, so its own account. */
    private fun otherPhone(name: String) = IceClient(
        ClientConfig(File(app.filesDir, "$name.db").path, ByteArray(32), app.filesDir.path,
            "https://localhost:8443", null, ByteArray(0), ByteArray(0)),
    )

    /**
     * The nanosecond clock modulo 1_000_000 gives at most six digits, so repeated runs in one
     * process do not reuse a username.
     */
    private fun unique(name: String) = "$name${System.nanoTime() % 1_000_000}"

    @Test
    fun textReachesTheOtherUser() = runBlocking {
        val core = Core(app)
        // Core must start before its client is used; both clients are stopped at the end of the
        // test.
        assertTrue(core.start())
        core.client.createAccount(unique("alice"), null, "android")
        val bobName = unique("bob")
        val bob = otherPhone(bobName)
        // Unlimited, so trySend from the listener never drops an event while the test is not
        // receiving.
        val inbox = Channel<IceEvent>(Channel.UNLIMITED)
        bob.start(EventListener { inbox.trySend(it) })
        bob.createAccount(bobName, null, "android")

        val bobId = core.client.lookupUsername(bobName)
        core.client.sendTextTo(ConversationId.Peer(bobId), "hello bob")

        // Skips any event that is not a NewMessage; the test fails if none arrives within 5 s.
        val event = withTimeout(5_000) {
            var e = inbox.receive()
            while (e !is IceEvent.NewMessage) e = inbox.receive()
            e
        }
        // Reads Bob's stored messages with the peer the event names, so the text is checked from
        // Bob's side.
        assertEquals(listOf("hello bob"), bob.messages(event.peer, 10u).map { it.body })
        assertTrue(core.hasAccount)
        core.stop()
        bob.stop()
    }

    @Test
    fun refusalsComeBackAsTheErrorsTheAppHandles() = runBlocking {
        val name = unique("carol")
        otherPhone(name).createAccount(name, null, "android")
        val core = Core(app)
        // createAccount suspends, so it is wrapped in its own runBlocking inside the lambda that
        // assertThrows takes.
        val taken = assertThrows(IceException.Refused::class.java) {
            runBlocking { core.client.createAccount(name, null, "android") }
        }
        assertEquals("username_taken", taken.code)
        val dave = unique("dave")
        val phone = otherPhone(dave).also { it.createAccount(dave, null, "android") }
        // Dave needs an account before redeeming; the key given here comes back as
        // license_invalid.
        val key = assertThrows(IceException.Refused::class.java) { runBlocking { phone.redeemLicense("ABCD-EFGH") } }
        assertEquals("license_invalid", key.code)
    }

    @Test
    fun recoveryWithWrongWordsIsRefused() = runBlocking {
        val name = unique("erin")
        val words = otherPhone(name).createAccount(name, null, "android").recoveryWords
        // Valid words, the first one changed.
        val wrong = (listOf(words.first { it != words[0] }) + words.drop(1)).joinToString(" ")
        assertThrows(IceException.Unauthorized::class.java) {
            // Each recovery attempt uses a fresh database, not the install that made the account.
            runBlocking { otherPhone(unique("erin2")).recoverAccount(name, wrong, null, "android") }
        }
        val info = otherPhone(unique("erin3")).recoverAccount(name, words.joinToString(" "), null, "android")
        assertEquals(24, words.size)
        assertTrue(info.accountId.isNotEmpty())
    }
}
