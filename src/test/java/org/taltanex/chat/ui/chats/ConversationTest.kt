/*
 * Drives the app's conversation screen end to end under Robolectric, with this phone's user and a
 * second client in the same process, both held by a Phones instance. Each test gets a fresh Phones
 * in phones() and closes it in stop(), so both clients are stopped before the next test starts.
 * Tests launch the app through openChat and act on the screen with the write and actionsOn
 * helpers. They check the other client's copy of the chat with theirs() and this side's with
 * mine(), waiting through Phones' ten-second polls rather than fixed sleeps.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlinx.coroutines.runBlocking
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.IceEvent
import org.taltanex.chat.core.MessageStatus

/** Jobs 10, 11 and 17 from the app's start: text, replies, edits, reactions, deletes, requests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class ConversationTest {
    /**
     * The empty rule launches no activity; each test starts MainActivity itself through openChat
     * and ends it with use.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Made anew before each test, since Phones creates fresh accounts and starts the other client.
     */
    private lateinit var p: Phones

    @Before
    fun phones() { p = Phones(compose) }

    @After
    fun stop() = p.close()

    /**
     * onNode demands exactly one match, so this works only while the composer is the screen's sole
     * text field.
     */
    private fun field() = compose.onNode(hasSetTextAction())

    private fun write(text: String) {
        field().performTextInput(text)
        // The Send button exists only for a non-blank draft, as anEmptyDraftSendsNothing checks,
        // so write needs non-blank text.
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** Long-press a message, then open the full action menu over it. */
    private fun actionsOn(text: String) {
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.onNodeWithContentDescription("More actions").performClick()
    }

    @Test
    fun sentTextShowsAndReachesTheOtherUserWhoseReplyQuotesIt() {
        p.openChat().use {
            p.await("end-to-end encrypted")
            write("hello there")
            // Waits on the other client first and then on this screen, so both ends hold the
            // message before the reply is sent.
            p.awaitTrue { p.theirs().any { it.body == "hello there" } }
            p.await("hello there")
            // single() holds because the other phone has only this one message in the chat so far.
            val theirCopy = p.theirs().single()
            p.say("general kenobi", replyTo = theirCopy.id)
            p.await("general kenobi")
            // The reply carries the quote of the original, which is this user's: "You".
            assertEquals(theirCopy.id, p.theirs().last().quote?.targetId)
            compose.onNodeWithText("You").assertExists()
            // Counted by substring, so the original and its quote inside the reply give two nodes.
            assertEquals(2, compose.onAllNodesWithTextCount("hello there"))
        }
    }

    @Test
    fun editAndReactionShowOnBothSides() {
        p.openChat().use {
            p.await("end-to-end encrypted")
            write("first take")
            p.await("first take")
            actionsOn("first take")
            compose.onNodeWithText("Edit").performClick()
            p.await("Editing message")
            // Cleared first so that whatever the edit left in the field does not join "second
            // take".
            field().performTextClearance()
            write("second take")
            p.await("edited")
            p.awaitTrue { p.theirs().single().body == "second take" }
            assertTrue(p.theirs().single().edited)

            compose.onNodeWithText("second take").performTouchInput { longClick() }
            val thumbs = "👍"
            compose.onNodeWithContentDescription("React $thumbs").performClick()
            // On the other side the reaction counts one and is not marked mine, since this phone's
            // user made it.
            p.awaitTrue { p.theirs().single().reactions.any { it.emoji == thumbs && it.count == 1u && !it.mine } }
            p.awaitLabel("$thumbs 1, yours. Tap to remove")
        }
    }

    @Test
    fun deleteForEveryoneRemovesItOnBothSides() {
        p.openChat().use {
            p.await("end-to-end encrypted")
            write("oops wrong chat")
            p.await("oops wrong chat")
            actionsOn("oops wrong chat")
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Delete for everyone").performClick()
            p.await("This message was deleted")
            p.awaitTrue { p.theirs().single().deleted }
            assertTrue(p.mine().single().deleted)
        }
    }

    @Test
    fun aRequestFromAStrangerIsAcceptedThenAnsweredAndMarkedRead() {
        // Sent before the app starts, from a user this phone has never written to, so it arrives
        // as a request.
        val first = p.say("hi, we met at the conference")
        p.openChat().use {
            p.await("wants to message you")
            // A request is not marked read before it is accepted.
            compose.waitForIdle()
            assertEquals(MessageStatus.DELIVERED, p.theirs().single().status)
            compose.onNodeWithText("Accept").performClick()
            // The Attach button is the sign that the accept went through and the composer is
            // shown.
            p.awaitLabel("Attach")
            write("oh hi!")
            p.awaitTrue { p.theirs().any { it.body == "oh hi!" && !it.outgoing } }
            // Opening the accepted chat marks the stranger's message read on their side.
            p.awaitTrue { p.theirs().first { it.id == first.id }.status == MessageStatus.READ }
        }
    }

    @Test
    fun messagesArrivingInAnOpenChatScrollIntoView() {
        p.say("hi")
        p.openChat().use {
            compose.onNodeWithText("Accept").performClick()
            p.awaitLabel("Attach")
            repeat(20) { p.say("line $it") }
            // assertIsDisplayed throws while the node is off screen, so runCatching turns it into
            // a boolean that waitUntil can retry.
            p.awaitTrue { runCatching { compose.onNodeWithText("line 19").assertIsDisplayed() }.isSuccess }
        }
    }

    @Test
    fun anEmptyDraftSendsNothing() {
        p.openChat().use {
            p.await("end-to-end encrypted")
            // A blank draft has no send button (the mic stands there), and the keyboard's send does nothing.
            field().performTextInput("   ")
            // Three spaces count as blank, so no Send node exists.
            assertEquals(0, compose.onAllNodesWithContentDescription("Send").fetchSemanticsNodes().size)
            field().performImeAction()
            compose.waitForIdle()
            // Neither side holds a message, since nothing was sent before the chat opened.
            assertTrue(p.theirs().isEmpty())
            assertTrue(p.mine().isEmpty())
            field().performTextClearance()
            field().performTextInput("x")
            compose.onNodeWithContentDescription("Send").assertExists()
            field().performTextClearance()
            // With the draft empty again, the voice button takes the send button's place.
            compose.onNodeWithContentDescription("Record voice message").assertExists()
        }
    }

    @Test
    fun typingGoesBothWaysAndTheChatMenuSetsTheTimerAndDeletesTheChat() {
        p.say("ping")
        p.openChat().use {
            compose.onNodeWithText("Accept").performClick()
            p.awaitLabel("Attach")
            // The other client starts typing towards this phone; the call suspends, hence
            // runBlocking.
            runBlocking { p.other.setConversationTyping(ConversationId.Peer(p.me), true) }
            p.await("typing…")
            field().performTextInput("pon")
            // This phone's typing must reach the other client, whose listener records each event
            // in p.events.
            p.awaitTrue { p.events.any { it is IceEvent.Typing && it.started } }

            compose.onNodeWithContentDescription("Chat menu").performClick()
            compose.onNodeWithText("Disappearing messages", substring = true).performClick()
            compose.onNodeWithText("1h").performClick()
            // 3_600u seconds is one hour, what the "1h" choice sets; contact may be null until
            // known, which keeps the wait going.
            p.awaitTrue { runBlocking { p.other.contact(p.me) }?.expireTimer == 3_600u }
            p.await("Disappearing messages: 1 hour")

            compose.onNodeWithContentDescription("Chat menu").performClick()
            compose.onNodeWithText("Delete chat").performClick()
            // Clicked twice: the press on the menu entry brings up a single new node with the same
            // text, and pressing that confirms.
            compose.onNodeWithText("Delete chat").performClick()
            // Deleting the chat leaves this phone with no messages with the other user.
            p.awaitTrue { p.mine().isEmpty() }
        }
    }

    /**
     * Counts every node whose text contains text, for checks where a quote repeats a message.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size
}
