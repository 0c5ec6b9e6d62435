/*
 * Tests the call manager end to end, with each Phone owning its own client and database file. Each
 * Phone starts its client with a listener that passes every core event to its CallManager, then
 * creates an account. Tests start, accept or hang up calls and use until to pump the main looper
 * while polling each side's call phase. They then read each client's call log for the outcome
 * recorded against the other party. The suffix n is shared by all phones in one test instance, so
 * their names and database files differ from those of other tests in the process.
 */
package org.taltanex.chat.call

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.core.CallOutcome
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.EventListener
import org.taltanex.chat.core.IceClient

/** Two (or three) users in one process calling each other through the core stand-in's relay. */
@RunWith(RobolectricTestRunner::class)
class CallManagerTest {
    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()
    /**
     * Six-digit clock suffix, for example 123456789012 % 1_000_000 = 789012, added to every name
     * and database file.
     */
    private val n = System.nanoTime() % 1_000_000

    private inner class Phone(name: String) {
        val client = IceClient(
            ClientConfig(File(app.filesDir, "$name$n.db").path, ByteArray(32), app.filesDir.path,
                "https://localhost:8443", null, ByteArray(0), ByteArray(0)),
        )
        val calls = CallManager(app, client)
        val id: ByteArray

        init {
            client.start(EventListener { calls.onEvent(it) })
            runBlocking { client.createAccount("$name$n", null, "android") }
            // account() is read only after createAccount has returned, so the !! holds whenever
            // account creation succeeded.
            id = client.account()!!.accountId
        }

        /**
         * Null when the manager holds no call state, which the tests accept as ended.
         */
        val phase get() = calls.state.value?.phase
        /**
         * Outcomes of up to 10 call-log entries with that peer's id.
         */
        fun outcomes(with: Phone) = client.callLog(with.id, 10u).map { it.outcome }
    }

    /** Runs the main looper (where the call manager works) until [cond] holds. */
    private fun until(what: String, cond: () -> Boolean) {
        // A 10 s wall-clock deadline; each round idles the looper and sleeps 5 ms, so replies from
        // other threads can arrive between checks.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun answeredCallConnectsBothSidesAndIsLogged() {
        val alice = Phone("alice"); val bob = Phone("bob")
        alice.calls.startOutgoing(bob.id, video = false)
        until("bob rings") { bob.phase == CallPhase.Incoming }
        assertEquals(CallPhase.Calling, alice.phase)

        bob.calls.accept()
        until("both connected") { alice.phase == CallPhase.Connected && bob.phase == CallPhase.Connected }
        // Both sides show the same verification words.
        assertEquals(alice.calls.state.value?.sas, bob.calls.state.value?.sas)

        alice.calls.hangup()
        // A side counts as ended whether its state was cleared or still shows Ended.
        until("both ended") { alice.phase.let { it == null || it == CallPhase.Ended } && bob.phase.let { it == null || it == CallPhase.Ended } }
        // Log entries are polled as well, since they can appear after the phase has changed.
        until("logged") { alice.outcomes(bob).isNotEmpty() && bob.outcomes(alice).isNotEmpty() }
        assertEquals(listOf(CallOutcome.ANSWERED), alice.outcomes(bob))
        assertEquals(listOf(CallOutcome.ANSWERED), bob.outcomes(alice))
        assertTrue(alice.client.callLog(bob.id, 10u).single().outgoing)
    }

    @Test
    fun callToSomeoneInACallEndsAsBusy() {
        val alice = Phone("alice"); val bob = Phone("bob"); val carol = Phone("carol")
        alice.calls.startOutgoing(bob.id, video = false)
        until("bob rings") { bob.phase == CallPhase.Incoming }

        carol.calls.startOutgoing(bob.id, video = false)
        // Carol is done once her state carries an end reason or has been cleared.
        until("carol ends") { carol.calls.state.value?.endReason != null || carol.phase == null }
        assertEquals(listOf(CallOutcome.BUSY), carol.outcomes(bob))
        // Bob's ringing call from Alice is untouched.
        assertEquals(CallPhase.Incoming, bob.phase)
    }

    @Test
    fun unansweredCallEndsAsMissedAfterItsTimeout() {
        val alice = Phone("alice"); val bob = Phone("bob")
        alice.calls.startOutgoing(bob.id, video = true)
        until("bob rings") { bob.phase == CallPhase.Incoming }

        // Advances the main looper's clock by 46 s at once, past the ring timeout the test expects
        // to fire, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        until("both ended") { alice.phase.let { it == null || it == CallPhase.Ended } && bob.phase.let { it == null || it == CallPhase.Ended } }
        until("logged") { bob.outcomes(alice).isNotEmpty() && alice.outcomes(bob).isNotEmpty() }
        assertEquals(listOf(CallOutcome.MISSED), bob.outcomes(alice))
        // The same unanswered call is logged as MISSED for the callee and NO_ANSWER for the
        // caller.
        assertEquals(listOf(CallOutcome.NO_ANSWER), alice.outcomes(bob))
    }
}
