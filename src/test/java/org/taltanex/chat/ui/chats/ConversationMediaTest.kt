/*
 * Covers media in a chat between two phones that Phones sets up: photos from a picker, files
 * fetched on tap, voice messages, view-once photos, stickers and the in-app camera. Each test
 * opens the chat on this phone with p.openChat and acts either in the compose UI or as the other
 * user through p.other. It then checks the screen and the message lists that p.mine and p.theirs
 * return. The Microphone shadow, installed for the whole class through Config, makes a recording
 * write bytes, so a voice message has content to send. A new Phones is made before each test and
 * closed after it.
 */
package org.taltanex.chat.ui.chats

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystemClock
import org.taltanex.chat.core.ConversationId
import org.taltanex.chat.core.IceException
import org.taltanex.chat.core.OutgoingFile
import org.taltanex.chat.ui.settings.AppPrefs

/** Jobs 12-16 from the app's start: photos, the camera, voice messages, view-once, stickers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp", shadows = [ConversationMediaTest.Microphone::class])
class ConversationMediaTest {
    /** The recorder's shadow writes nothing; this one puts a take's bytes in the file, as a microphone would. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Replaces the shadow's start, which writes nothing, with one that still runs the shadow's
         * own bookkeeping first.
         */
        @Implementation
        override fun start() {
            super.start()
            // Writes 2048 bytes to the path the recorder was given, so the recorded file is not
            // empty when it is sent.
            File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Created by phones before each test and closed by stop after it.
     */
    private lateinit var p: Phones

    @Before
    fun phones() { p = Phones(compose) }

    @After
    fun stop() = p.close()

    /**
     * Writes a 40x30 cyan PNG into the cache dir, giving the test a file whose exact bytes it can
     * compare after transfer.
     */
    private fun png(name: String): File = File(p.app.cacheDir, name).also { f ->
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aPickedPhotoReachesTheOtherUserAndAReceivedOneOpensInTheViewer() {
        val photo = png("beach.png")
        p.openChat().use { scenario ->
            p.await("end-to-end encrypted")
            compose.onNodeWithContentDescription("Attach").performClick()
            compose.onNodeWithText("Photos").performClick()
            compose.waitForIdle()
            scenario.onActivity {
                // The "Photos" click starts the picker for a result; receiveResult answers it with
                // RESULT_OK and the file's Uri, as a user's pick would.
                val picker = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            p.awaitTrue { p.theirs().any { m -> m.attachments.isNotEmpty() } }
            val sent = p.theirs().single().attachments.single()
            // The other phone downloads the attachment explicitly; only then is localPath read and
            // its bytes compared.
            runBlocking { p.other.downloadAttachment(sent.id) }
            val got = p.theirs().single().attachments.single()
            // The downloaded bytes must equal the original PNG exactly.
            assertArrayEquals(photo.readBytes(), File(got.localPath!!).readBytes())

            // The other way: their photo arrives remote, and the viewer fetches and shows it.
            runBlocking {
                // Now the other phone sends a photo to this one, with an empty text.
                p.other.sendFilesTo(ConversationId.Peer(p.me), listOf(OutgoingFile(png("sunset.png").path, "image/png", "sunset.png")), "")
            }
            // Two photo nodes must show: the one sent and the one received.
            p.awaitTrue { compose.onAllNodesPhoto().size == 2 }
            compose.onNodeWithText("end-to-end encrypted", substring = true).assertExists()
            compose.onAllNodesPhoto().first().performClick()
            // After the first photo node is tapped, the viewer must name the received file,
            // sunset.png, and offer Save and Forward.
            p.awaitLabel("sunset.png")
            compose.onNodeWithText("Save").assertExists()
            compose.onNodeWithText("Forward").assertExists()
        }
    }

    @Test
    fun aReceivedFileIsFetchedOnTapThenHandedToAnAppThatOpensIt() {
        val notes = File(p.app.cacheDir, "notes.txt").apply { writeText("milk, eggs") }
        runBlocking { p.other.sendFilesTo(ConversationId.Peer(p.me), listOf(OutgoingFile(notes.path, "text/plain", "notes.txt")), "") }
        p.openChat().use {
            // The file came from someone this phone has not accepted yet, so the chat first offers
            // Accept.
            compose.onNodeWithText("Accept").performClick()
            p.await("notes.txt")
            compose.onNodeWithText("notes.txt").performClick()
            p.awaitTrue { p.mine().single().attachments.single().localPath != null }
            // The tile keeps the message it was drawn with until the chat reloads, so tap until the fetched copy opens.
            p.awaitTrue {
                // Clicks only while no activity has been started, so the loop ends at the first
                // started intent and adds no extra starts.
                if (shadowOf(p.app).peekNextStartedActivity() == null) compose.onNodeWithText("notes.txt").performClick()
                shadowOf(p.app).peekNextStartedActivity() != null
            }
            val view = shadowOf(p.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The file is handed over through the app's content URI under shared/, and reading
            // that URI returns the text written above.
            assertEquals("content://org.taltanex.chat.files/shared/notes.txt", view.data.toString())
            assertEquals("milk, eggs", p.app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        }
    }

    @Test
    fun aRecordedVoiceMessageArrivesWithItsLengthAndAReceivedOnePlays() {
        shadowOf(p.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        p.openChat().use {
            p.await("end-to-end encrypted")
            val mic = compose.onNodeWithContentDescription("Record voice message")
            // Presses and holds the mic: 400 ms on the compose clock, then 2.5 s added to the
            // system clock, then 200 ms more before release, so the checked length should fall in
            // 2,500..3,500 ms.
            mic.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(400)
            ShadowSystemClock.advanceBy(Duration.ofMillis(2_500))
            compose.mainClock.advanceTimeBy(200)
            mic.performTouchInput { up() }
            p.awaitTrue { p.theirs().any { m -> m.attachments.any { it.voice } } }
            val note = p.theirs().single().attachments.single()
            assertTrue("length ${note.durationMs}", note.durationMs in 2_500u..3_500u)

            runBlocking {
                val f = File(p.app.cacheDir, "reply.ogg").apply { writeBytes(ByteArray(512)) }
                // Sent as a voice note of 4,000 ms with a 50-byte waveform, which the chat should
                // show as "0:04".
                p.other.sendFilesTo(
                    ConversationId.Peer(p.me),
                    listOf(OutgoingFile(f.path, "audio/ogg", "reply.ogg", voice = true, durationMs = 4_000u, waveform = ByteArray(50) { 90 })),
                    "",
                )
            }
            p.await("0:04")
            // A received voice note carries a "Not played yet" marker until it is played.
            p.awaitLabel("Not played yet")
            compose.onAllNodesWithLabel("Play voice message").first().performClick()
            // Playing marks it played on both phones, and its dot goes.
            p.awaitTrue { p.theirs().last().attachments.single().playedAt != null }
            assertNotNull(p.mine().last().attachments.single().playedAt)
            p.awaitTrue { compose.onAllNodesWithLabel("Not played yet").isEmpty() }
        }
    }

    @Test
    fun aViewOncePhotoOpensOnceThenShowsOpened() {
        val sent = runBlocking {
            p.other.sendFilesTo(ConversationId.Peer(p.me), listOf(OutgoingFile(png("once.png").path, "image/png", "once.png")), "", null, true)
        }
        p.openChat().use {
            p.await("wants to message you")
            compose.onNodeWithText("Accept").performClick()
            // Once the request is accepted, the photo shows only as "Tap to view" until it is
            // opened.
            p.await("Tap to view")
            compose.onNodeWithText("Tap to view").performClick()
            p.awaitLabel("View-once photo")
            compose.onNodeWithContentDescription("Close").performClick()
            // After the viewer closes, the message reads "Opened", and viewedAt is set on this
            // phone and, found by id, on the sender's.
            p.await("Opened")
            assertNotNull(p.mine().single().viewedAt)
            p.awaitTrue { p.theirs().single { it.id == sent.id }.viewedAt != null }
            // It opened once: the core refuses a second open.
            assertThrows(IceException::class.java) { runBlocking { p.app.core.client.openViewOnce(p.mine().single().id) } }
        }
    }

    @Test
    fun aStickerFromThePanelArrivesAndLandsInRecents() {
        p.openChat().use {
            p.await("end-to-end encrypted")
            compose.onNodeWithContentDescription("Stickers").performClick()
            compose.onNodeWithContentDescription("Sticker sun").performClick()
            p.awaitTrue { p.theirs().any { it.sticker != null } }
            val s = p.theirs().single().sticker!!
            // The sticker travels as pack "basic" and sticker "sun", and recents store it as
            // "basic/sun".
            assertEquals("basic" to "sun", s.packId to s.stickerId)
            assertEquals(listOf("basic/sun"), AppPrefs.of(p.app).stickerRecents.value)
            compose.onNodeWithContentDescription("Recent stickers").performClick()
            compose.onNodeWithContentDescription("Sticker sun").assertExists()
        }
    }

    @Test
    fun theCameraWithoutADeviceSaysSoAndCloses() {
        shadowOf(p.app).grantPermissions(Manifest.permission.CAMERA)
        p.openChat().use {
            p.await("end-to-end encrypted")
            compose.onNodeWithContentDescription("Camera").performClick()
            // No camera device was added, so the camera screen reports none; the shutter tap must
            // send nothing, and closing returns to the text field.
            p.await("No camera is available.")
            compose.onNodeWithContentDescription("Shutter").performClick()
            compose.onNodeWithContentDescription("Close camera").performClick()
            compose.onNode(hasSetTextAction()).assertExists()
            assertTrue(p.theirs().isEmpty())
        }
    }

    @Test
    fun aPhotoTakenAndAVideoHeldWithTheInAppCameraReachTheOtherUser() {
        shadowOf(p.app).grantPermissions(Manifest.permission.CAMERA)
        // Adds one camera with default characteristics so the in-app camera has a device.
        shadowOf(p.app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        p.openChat().use {
            p.await("end-to-end encrypted")
            compose.onNodeWithContentDescription("Camera").performClick()
            p.await("Tap for photo, hold for video")
            compose.onNodeWithContentDescription("Shutter").performClick()
            p.awaitLabel("Photo")
            // A tap on the shutter takes a photo, sent as image/jpeg.
            assertEquals("image/jpeg", p.theirs().single().attachments.single().contentType)

            // Held, the shutter records a video until it is let go.
            compose.onNodeWithContentDescription("Camera").performClick()
            p.await("Tap for photo, hold for video")
            val shutter = compose.onNodeWithContentDescription("Shutter")
            // Press, 400 ms on the compose clock, release: the hold records a video, sent as
            // video/mp4.
            shutter.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(400)
            shutter.performTouchInput { up() }
            p.awaitLabel("Video")
            assertEquals("video/mp4", p.theirs().last().attachments.single().contentType)
        }
    }

    /**
     * Turns every node whose description is "Photo" into its own interaction, so callers can count
     * them and pick one by index.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesPhoto() =
        onAllNodes(androidx.compose.ui.test.hasContentDescription("Photo")).let { c ->
            List(c.fetchSemanticsNodes().size) { c[it] }
        }

    /**
     * Same as onAllNodesPhoto, for any content description.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithLabel(label: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(label)).let { c ->
            List(c.fetchSemanticsNodes().size) { c[it] }
        }
}
