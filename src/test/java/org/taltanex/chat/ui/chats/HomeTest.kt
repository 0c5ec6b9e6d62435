/*
 * Drives the home screens under Robolectric: the chat list and its search, the new-chat modal, the
 * contacts tab and a contact's profile. Each test instance creates this phone's account in its
 * initializer, before any activity launches, and builds other users as separate IceClients in the
 * same process with other(). Those users write through send(); the test then launches MainActivity
 * and waits with await and gone, which poll the semantics tree for up to ten seconds. Results are
 * also read back from the core client, such as blocked contacts, a contact's expire timer and its
 * mute time.
 */
package org.taltanex.chat.ui.chats

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.MainActivity
import org.taltanex.chat.R
import org.taltanex.chat.core.ClientConfig
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.IceClient
import org.taltanex.chat.ui.hex
import org.taltanex.chat.ui.settings.AppPrefs

/** Jobs 6-9 from the app's start with an account: chat list, new chat, contacts, contact profile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()
    /**
     * unique appends the clock's nanoseconds modulo 1_000_000, e.g. "me" becomes "me123456", so
     * accounts made by earlier tests don't clash.
     */
    private val me = unique("me")

    /**
     * JUnit makes a new instance per test, so each test gets its own account before MainActivity
     * starts.
     */
    init { runBlocking { app.core.client.createAccount(me, null, "android") } }

    private fun unique(name: String) = "$name${System.nanoTime() % 1_000_000}"

    /** A second user on another phone, in the same process. */
    private fun other(name: String) = IceClient(
        ClientConfig(File(app.filesDir, "$name.db").path, ByteArray(32), app.filesDir.path,
            app.getString(R.string.server_url), null, ByteArray(0), ByteArray(0)),
    ).also { runBlocking { it.createAccount(name, null, "android") } }

    private fun send(from: IceClient, to: String, vararg texts: String) = runBlocking {
        // Resolves the username to an account id first; the texts then go one by one in the order
        // given.
        val peer = from.lookupUsername(to)
        texts.forEach { from.sendTextTo(ConversationId.Peer(peer), it) }
    }

    private fun await(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * When several nodes share the text the last one is clicked; performScrollTo fails on a node
     * outside a scrolling container, so runCatching lets the click go ahead anyway.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()

    /** Opens the "New chat" modal and looks [name] up. */
    private fun newChat(name: String) {
        tap("Start a chat")
        compose.onNode(hasSetTextAction()).performTextInput(name)
        tap("Start chat")
    }

    @Test
    fun chatListShowsAChatAnotherUserStartedWithItsUnreadCountAndSearchNarrowsIt() {
        val bob = unique("bob")
        val carl = unique("carl")
        // Two messages from bob before launch, so his row shows an unread count of 2.
        send(other(bob), me, "hi", "are you there?")
        ActivityScenario.launch(MainActivity::class.java).use {
            await(bob)
            compose.onNodeWithText("2").assertExists()
            // A message that arrives while the list is open shows too.
            send(other(carl), me, "hello")
            await(carl)
            compose.onNodeWithContentDescription("Search").performClick()
            compose.onNode(hasSetTextAction()).performTextInput(bob)
            // Searching for bob's name must drop carl's row.
            gone(carl)
            // The row and the search field.
            compose.onAllNodesWithText(bob).assertCountEquals(2)
        }
    }

    @Test
    fun newChatByUsernameOpensTheConversationRoute() {
        val bob = unique("bob")
        other(bob)
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Chats")
            newChat(bob)
            // The tabs give way to the conversation, which is titled with the name looked up.
            gone("Contacts")
            // Matched by substring, so the title may carry more than the bare name.
            await(bob, substring = true)
        }
    }

    @Test
    fun anUnknownUsernameOrOnesOwnIsRefusedInTheModal() {
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Chats")
            newChat(unique("nobody"))
            // A fresh random name has no account behind it.
            await("Nobody has that username.")
            compose.onNode(hasSetTextAction()).performTextClearance()
            // Typed after clearing, so the field holds only this phone's own username.
            compose.onNode(hasSetTextAction()).performTextInput(me)
            tap("Start chat")
            await("That's your own username.")
        }
    }

    @Test
    fun contactsTabListsTheContactOpensItsProfileAndBlockingThereShowsInBlockedContacts() {
        val bob = unique("bob")
        other(bob)
        // This phone writing to bob makes him a contact, which the Contacts tab then lists.
        send(app.core.client, bob, "hello bob")
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Contacts")
            tap("Contacts")
            // The awaited text is uppercased, so the count heading is matched as "1 CONTACT".
            await("1 contact".uppercase())
            tap(bob)
            await("View safety number")
            // This tap opens the confirmation whose text is awaited next; the second tap hits the
            // last "Block" node, the confirming one.
            tap("Block")
            await("They won't be able to message or call you, and won't be told.")
            tap("Block")
            await("Unblock")
            val blocked = runBlocking { app.core.client.blockedContacts() }
            assertEquals(listOf(bob), blocked.map { it.name })
        }
    }

    @Test
    fun theProfileTimerMuteAndWallpaperReachTheCoreAndDeleteDropsTheContact() {
        val bob = unique("bob")
        other(bob)
        send(app.core.client, bob, "hello bob")
        val peer = runBlocking { app.core.client.lookupUsername(bob) }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Contacts")
            tap("Contacts")
            await(bob)
            tap(bob)
            await("View safety number")
            tap("1d")
            // 86_400u seconds is one day, what the "1d" choice sets.
            compose.waitUntil(10_000) { runBlocking { app.core.client.contact(peer) }?.expireTimer == 86_400u }
            tap("Mute notifications")
            tap("8 hours")
            await("Muted \u00b7 unmute")
            val until = runBlocking { app.core.client.contact(peer) }!!.mutedUntil
            // Eight hours is 8 × 3_600_000 = 28_800_000 ms ahead of now, allowed to differ by up
            // to 60_000 ms.
            assertEquals(8 * 3_600_000.0, until.toDouble() - System.currentTimeMillis(), 60_000.0)
            // The wallpaper row opens this chat's own wallpaper, and back returns to the profile.
            tap("Chat wallpaper")
            compose.onNodeWithContentDescription("Use default wallpaper").performClick()
            // Choosing the default wallpaper stores an entry under the contact's hex id among the
            // per-chat wallpapers.
            compose.waitUntil(10_000) { peer.hex() in AppPrefs.of(app).appearance.chatWallpapers.value }
            tap("\u2039 Back")
            await("View safety number")
            tap("Delete chat")
            tap("Delete")
            // Deleting the chat drops bob as a contact, so the heading falls to "0 CONTACTS".
            await("0 contacts".uppercase())
            // The core no longer holds a contact for the peer.
            assertEquals(null, runBlocking { app.core.client.contact(peer) })
        }
    }
}
