/*
 * Drives the group screens under Robolectric: this phone's account is made when the test instance
 * is built, and other users are separate IceClients in the same process. Users become each other's
 * contacts through contacts(), in which each side writes once, and groupWithMe builds on that for
 * groups another user owns with this phone's user in them. Group state is set up through the
 * clients' calls before or while MainActivity runs. The tests then check the screens with await,
 * gone and tap, or read the result back from a client. openInfo is the shared route from the chat
 * list into a group's info screen.
 */
package org.taltanex.chat.ui.groups

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import org.taltanex.chat.core.NewGroup
import org.taltanex.chat.ui.hex

/** Jobs 19-23 from the app's start: this phone's user with other users in the same process. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class GroupsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()
    private val me = unique("me")
    /**
     * Kept from createAccount so groups can list this user as a member and admin calls can name
     * them.
     */
    private val myId = runBlocking { app.core.client.createAccount(me, null, "android").accountId }

    private fun unique(name: String) = "$name${System.nanoTime() % 1_000_000}"

    /** A user on another phone, in the same process. */
    private fun other(name: String) = IceClient(
        ClientConfig(File(app.filesDir, "$name.db").path, ByteArray(32), app.filesDir.path,
            app.getString(R.string.server_url), null, ByteArray(0), ByteArray(0)),
    ).also { runBlocking { it.createAccount(name, null, "android") } }

    /** [a] and [b] have written to each other, so each is the other's contact. */
    private fun contacts(a: IceClient, b: IceClient) = runBlocking {
        // Both directions, so each side ends up with the other as a contact.
        a.sendTextTo(ConversationId.Peer(b.account()!!.accountId), "hi")
        b.sendTextTo(ConversationId.Peer(a.account()!!.accountId), "hi")
    }

    /** A group [owner] made with this phone's user in it. */
    private fun groupWithMe(owner: IceClient, title: String): ByteArray {
        // The owner and this user become contacts before the group is made with this user in it.
        contacts(owner, app.core.client)
        return runBlocking { owner.createGroup(NewGroup(title, members = listOf(myId))).group.groupId }
    }

    /**
     * Substring matching is the default here, so any node containing the text counts.
     */
    private fun await(text: String, substring: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Clicks the last matching node, trying to scroll it into view first and going on if that
     * fails.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()

    /** From the chat list into the group's chat, then its info screen. */
    private fun openInfo(title: String) {
        await(title)
        tap(title)
        // The chat's header is found by its "Open <title>" description and leads to the info
        // screen.
        compose.onNodeWithContentDescription("Open $title").performClick()
        await("Group info".uppercase())
    }

    @Test
    fun aGroupMadeByAnotherUserShowsInTheChatListWithTheirMessageUnderTheirName() {
        val annName = unique("ann")
        val ann = other(annName)
        val g = groupWithMe(ann, "Hikers")
        runBlocking { ann.sendTextTo(ConversationId.Group(g), "hello hikers") }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Hikers")
            await("hello hikers")
            tap("Hikers")
            // The system line names the creator with a leading "@".
            await("@$annName created the group")
            // The name shows in more than one node, so only the first is checked.
            compose.onAllNodesWithText("@$annName").onFirst().assertExists()
            compose.onAllNodesWithText("hello hikers").onFirst().assertExists()
            // Someone who has left is still named in the line that says so.
            val carlName = unique("carl")
            val carl = other(carlName)
            // carl is made ann's contact before ann adds him.
            contacts(ann, carl)
            runBlocking { ann.addGroupMembers(g, listOf(carl.account()!!.accountId)) }
            await("@$annName added @$carlName")
            // carl leaves while the chat is on screen.
            runBlocking { carl.leaveGroup(g) }
            await("@$carlName left")
            // The reload their leaving brought names everyone as before, "@" and all.
            compose.waitForIdle()
            // onNodeWithText fails unless exactly one node has this full text, so the line must
            // read the same after the reload.
            compose.onNodeWithText("@$annName added @$carlName").assertExists()
        }
    }

    @Test
    fun anEmptyGroupNameIsRefusedAndANamedGroupReachesTheOtherMember() {
        val bobName = unique("bob")
        val bob = other(bobName)
        contacts(app.core.client, bob)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("New chat or group").performClick()
            tap("New group")
            tap("@$bobName")
            tap("Next")
            // With no name typed yet the Create button is disabled.
            compose.onNodeWithText("Create").assertIsNotEnabled()
            // The first text field on this step is the group name.
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Ski trip")
            tap("Create")
            // The group's chat is open once its composer hint shows.
            await("Encrypted message")
            compose.onNode(hasSetTextAction()).performTextInput("who drives?")
            compose.onNodeWithContentDescription("Send").performClick()
            // bob's own chat list must show the group by name with this message as its last.
            compose.waitUntil(10_000) {
                runBlocking { bob.chatList() }.any { it.title == "Ski trip" && it.lastBody == "who drives?" }
            }
        }
    }

    @Test
    fun infoOnAGroupMessageListsWhoReadIt() {
        val bobName = unique("bob")
        val readers = listOf(other(bobName), other(unique("carl")))
        readers.forEach { contacts(app.core.client, it) }
        val g = runBlocking {
            app.core.client.createGroup(NewGroup("Band", members = readers.map { it.account()!!.accountId })).group.groupId
        }
        runBlocking {
            app.core.client.sendTextTo(ConversationId.Group(g), "practice at 8")
            // Both readers mark the group read before the app launches.
            readers.forEach { it.markConversationRead(ConversationId.Group(g)) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Band")
            tap("Band")
            await("practice at 8")
            compose.onAllNodesWithText("practice at 8").onLast().performTouchInput { longClick() }
            compose.onNodeWithContentDescription("More actions").performClick()
            tap("Info")
            // Two readers out of the two other members.
            await("Read by 2 of 2")
            // Exact match, so the reader's name must stand alone in a node.
            await("@$bobName", substring = false)
        }
    }

    @Test
    fun aMemberMadeAdminSeesItOnTheirInfoScreen() {
        val ann = other(unique("ann"))
        val g = groupWithMe(ann, "Book club")
        // Made admin before the app starts, so the info screen opens already showing it.
        runBlocking { ann.setGroupAdmin(g, myId, true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openInfo("Book club")
            // Matches one node holding both texts, the row for this user marked as admin.
            compose.onNode(hasText("You") and hasText("Admin")).assertExists()
            await("Edit group info")
        }
    }

    @Test
    fun aMemberWhoLeavesDropsOffTheAdminsListAndAnEmptyNameIsRefused() {
        val bobName = unique("bob")
        val bob = other(bobName)
        contacts(app.core.client, bob)
        val g = runBlocking {
            app.core.client.createGroup(NewGroup("Choir", members = listOf(bob.account()!!.accountId))).group.groupId
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            openInfo("Choir")
            await("@$bobName")
            // bob leaves while the info screen is open; his entry must then disappear.
            runBlocking { bob.leaveGroup(g) }
            gone("@$bobName")
            tap("Edit name and description")
            // Clears the first field, the name, so Save is refused.
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
            tap("Save")
            await("Give the group a name (up to 64 characters).")
            // The refused save leaves the title in the core unchanged.
            assertEquals("Choir", runBlocking { app.core.client.group(g)!!.title })
        }
    }

    @Test
    fun theInfoScreenSetsTheGroupTimerAndMutesTheGroup() {
        // A group with no other members, owned by this phone's user.
        val g = runBlocking { app.core.client.createGroup(NewGroup("Chess", members = emptyList())).group.groupId }
        ActivityScenario.launch(MainActivity::class.java).use {
            openInfo("Chess")
            tap("1d")
            // 86_400u seconds is one day, matching the "1d" choice.
            compose.waitUntil(10_000) { runBlocking { app.core.client.group(g)!!.settings.expireTimer } == 86_400u }
            tap("Mute notifications")
            tap("8 hours")
            await("Muted \u00b7 unmute")
            // Any non-zero mutedUntil counts as muted.
            assertTrue(runBlocking { app.core.client.chatList() }.single { it.title == "Chess" }.mutedUntil > 0u)
        }
    }

    @Test
    fun anAdminTurnsTheInviteLinkOnApprovesSomeoneWhoAskedThroughItAndResetsIt() {
        val carl = other(unique("carl"))
        val g = runBlocking { app.core.client.createGroup(NewGroup("Darts", members = emptyList())).group.groupId }
        ActivityScenario.launch(MainActivity::class.java).use {
            openInfo("Darts")
            // The row opens the invite-link screen; the switch there is found by its content
            // description.
            tap("Invite link")
            compose.onNodeWithContentDescription("Invite link").performClick()
            await("Copy link")
            // The link is non-null once turned on; carl asks to join through its web URL.
            runBlocking { carl.requestToJoinGroup(app.core.inviteLinks.link(g.hex())!!.webUrl) }
            // Exact text, so only the Approve button is matched.
            await("Approve", substring = false)
            tap("Approve")
            await("No one is waiting.")
            // Approval puts carl's own client in the group.
            assertTrue(runBlocking { carl.group(g)!!.members.any { it.isMe } })
            // A reset link replaces the old one.
            val old = runBlocking { app.core.inviteLinks.link(g.hex())!!.webUrl }
            tap("Reset link")
            tap("Reset")
            // The new URL must exist and differ from the one read before the reset.
            compose.waitUntil(10_000) { runBlocking { app.core.inviteLinks.link(g.hex())?.webUrl }.let { it != null && it != old } }
        }
    }

    @Test
    fun anAdminDemotedOnTheInviteLinkScreenIsToldOnlyAdminsCanTurnItOn() {
        val ann = other(unique("ann"))
        val g = groupWithMe(ann, "Chess")
        runBlocking { ann.setGroupAdmin(g, myId, true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openInfo("Chess")
            tap("Invite link")
            // Demoted after the invite-link screen is already open, so the change reaches a screen
            // already showing.
            runBlocking { ann.setGroupAdmin(g, myId, false) }
            compose.onNodeWithContentDescription("Invite link").performClick()
            // Turning the link on then fails with this message.
            await("Only admins can do this in this group.")
        }
    }

    @Test
    fun aGroupLinkPastedIntoNewChatOpensTheJoinScreen() {
        val ann = other(unique("ann"))
        val g = runBlocking { ann.createGroup(NewGroup("Quiz night", members = emptyList())).group.groupId }
        // ann turns her group's link on; the returned link is non-null.
        val link = runBlocking { ann.setGroupInviteLink(g, true)!! }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Start a chat")
            tap("Start a chat")
            // The pasted web URL is taken as a group link and opens the join screen rather than a
            // username lookup.
            compose.onNode(hasSetTextAction()).performTextInput(link.webUrl)
            tap("Start chat")
            await("Quiz night")
            await("Ask to join")
        }
    }

    @Test
    fun aLinkOpenedFromAnotherAppLetsThisUserAskAndJoinOnceAnAdminApproves() {
        val ann = other(unique("ann"))
        val g = runBlocking { ann.createGroup(NewGroup("Orchestra", members = emptyList())).group.groupId }
        val link = runBlocking { ann.setGroupInviteLink(g, true)!! }
        // A VIEW intent for the link's url, pinned to this app's package, as another app would
        // send.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link.url)).setPackage(app.packageName)
        ActivityScenario.launch<MainActivity>(view).use {
            await("Orchestra")
            tap("Ask to join")
            await("Request sent")
            // The request must be the only one waiting; its account is the one approved.
            val asker = runBlocking { ann.groupJoinRequests(g).single().accountId }
            runBlocking { ann.answerJoinRequest(g, asker, true) }
            await("You're in this group")
            // Account ids are byte arrays, so contentEquals compares their contents.
            assertTrue(runBlocking { ann.group(g)!!.members.any { it.accountId.contentEquals(myId) } })
        }
    }
}
