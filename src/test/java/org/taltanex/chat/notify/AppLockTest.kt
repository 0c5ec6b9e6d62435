/*
 * Runs MainActivity with a signed-in account and checks two settings. The app lock must engage
 * once the app has been in the background longer than the lock-after interval, and must unlock
 * through the device credential prompt. Screen security must set or clear FLAG_SECURE on the
 * activity window while it runs. Before each test an account is created on the app's core client.
 * After each test the lock is turned off, because AppLock's state outlives it. Robolectric shadows
 * provide the secure keyguard, the biometric result and the looper clock.
 */
package org.taltanex.chat.notify

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.MainActivity
import org.taltanex.chat.lock.AppLock
import org.taltanex.chat.ui.settings.AppPrefs

/** Job 27: the app lock and screen security, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class AppLockTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()

    @Before
    fun signedIn() {
        // Robolectric installs no content providers here; this one starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The clock suffix gives each run a new username.
        runBlocking { app.core.client.createAccount("lock${System.nanoTime() % 1_000_000}", null, "android") }
    }

    // The preferences object lives for the whole process.
    @After
    fun lockOff() = AppLock.setEnabled(false)

    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun backgroundPastLockAfterLocksAndTheDeviceCredentialUnlocks() {
        // Reports the device as secured, so a device credential exists for unlocking.
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        AppLock.setEnabled(true)
        // 60 seconds, the minute that the idling below waits past.
        AppPrefs.of(app).setLockAfter(60)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            await("Chats")
            // CREATED stops the activity, which puts the app in the background.
            scenario.moveToState(Lifecycle.State.CREATED)
            // The process counts as stopped 0.7 s after the activity; then the minute passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
            // Returning after the interval should show the lock screen.
            scenario.moveToState(Lifecycle.State.RESUMED)
            await("LOCKED")
            compose.onNodeWithText("Unlock").performClick()
            // Lets the prompt opened by Unlock be shown before the shadow reports success for the
            // current session.
            compose.waitForIdle()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("LOCKED").fetchSemanticsNodes().isEmpty() }
            assertFalse(AppLock.locked.value)
        }
    }

    @Test
    fun screenSecuritySetsFlagSecure() {
        val prefs = AppPrefs.of(app)
        prefs.setScreenSecurity(false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            await("Chats")
            // With the setting off, the FLAG_SECURE bit of the window flags is 0.
            scenario.onActivity { assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) }
            prefs.setScreenSecurity(true)
            // The flag must follow the setting while the activity runs, once recomposition has
            // settled.
            compose.waitForIdle()
            scenario.onActivity { assertEquals(WindowManager.LayoutParams.FLAG_SECURE, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) }
        }
        // Left on when the test ends, since the preferences outlive it.
        prefs.setScreenSecurity(true)
    }
}
