/*
 * Drives push setup from the app's start under Robolectric. It installs an in-memory
 * AndroidKeyStore provider, creates an account, installs a fake distributor package whose exported
 * receiver answers the UnifiedPush REGISTER action, and turns that distributor on in Settings. It
 * then waits for the app's REGISTER broadcast and answers with a NEW_ENDPOINT broadcast that
 * carries the same token and an endpoint URL. Finally it polls the "ice_push" preferences until
 * the stored server token equals Push.sha256 of "unifiedpush:" plus that URL. The nested
 * provider's key generator and key store share one map, so a key generated under an alias can
 * later be read back through KeyStore.
 */
package org.taltanex.chat.notify

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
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
import org.taltanex.chat.ui.settings.AppPrefs

/** Job 28: choosing a UnifiedPush distributor in Settings, and its endpoint reaching the server as the push token. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class UnifiedPushTest {
    /**
     * The empty rule has no activity of its own; it finds the compose content of the MainActivity
     * that ActivityScenario launches below.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<IceChatApp>()
    /**
     * Package of the fake distributor; it also prefixes the receiver's class name, and the app's
     * REGISTER broadcast must be addressed to it.
     */
    private val distributor = "org.example.distributor"

    @Test
    fun chosenDistributorRegistersAndItsEndpointBecomesThePushToken() {
        // Adds the test provider only when nothing is registered under that name, so a second test
        // in the same JVM does not add it twice.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(TestKeyStore)
        // The name gets a suffix of nanoTime modulo 1,000,000 (for example "up482913"), so
        // repeated runs are unlikely to reuse a username.
        runBlocking { app.core.client.createAccount("up${System.nanoTime() % 1_000_000}", null, "android") }
        // A distributor app is installed.
        val pm = shadowOf(app.packageManager)
        // The label "Pusher" is the name that the Settings toggle's content description uses
        // below: "Use Pusher for notifications".
        pm.installPackage(PackageInfo().apply {
            packageName = distributor
            applicationInfo = ApplicationInfo().apply { packageName = distributor; nonLocalizedLabel = "Pusher" }
        })
        val receiver = ComponentName(distributor, "$distributor.Register")
        // Being exported and carrying the REGISTER filter lets a query for receivers of that
        // action find this package.
        pm.addOrUpdateReceiver(ActivityInfo().apply { packageName = distributor; name = receiver.className; exported = true })
        pm.addIntentFilterForReceiver(receiver, IntentFilter("org.unifiedpush.android.distributor.REGISTER"))

        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits up to 10,000 ms for the Settings tab to be composed before clicking it.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Settings").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Settings").performClick()
            val toggle = compose.onNodeWithContentDescription("Use Pusher for notifications")
            // Scrolls first because on the 360x760 dp screen set in Config the toggle may lie
            // outside the visible area.
            toggle.performScrollTo()
            toggle.performClick()
            // The click alone must have set the mode before any broadcast is answered.
            assertEquals(PushMode.UNIFIED_PUSH, Push.mode.value)
        }

        // The shadow application records sent broadcasts; lastOrNull takes the newest REGISTER
        // intent, and waitFor polls until one exists.
        val register = waitFor { shadowOf(app).broadcastIntents.lastOrNull { it.action == "org.unifiedpush.android.distributor.REGISTER" } }
        assertEquals(distributor, register.`package`)
        val url = "https://push.localhost/up/abc"
        // Plays the distributor's reply. It goes to the app's own package and echoes the token
        // from the REGISTER intent, so the reply can be matched to that registration.
        app.sendBroadcast(
            Intent("org.unifiedpush.android.connector.NEW_ENDPOINT").setPackage(app.packageName)
                .putExtra("token", register.getStringExtra("token")).putExtra("endpoint", url),
        )
        // Idling the main looper delivers the broadcast queued above to its receiver in the app.
        shadowOf(Looper.getMainLooper()).idle()
        // Push records the token's digest once the core has accepted it.
        val sent = app.getSharedPreferences("ice_push", Context.MODE_PRIVATE)
        // The stored value is the digest of "unifiedpush:" plus the URL, not the raw URL; waitFor
        // keeps polling while it is missing or different.
        waitFor { sent.getString("server_token", null)?.takeIf { it == Push.sha256("unifiedpush:$url") } }
        // Push and the preferences live for the whole process: back to the live connection.
        AppPrefs.of(app).setUseUnifiedPush(false)
        Push.apply(app)
    }

    /**
     * Calls get up to 100 times, 50 ms apart (about 5 s), and returns the first non-null value;
     * one final call follows, and a null from it fails with "timed out".
     */
    private fun <T : Any> waitFor(get: () -> T?): T {
        repeat(100) { get()?.let { return it }; Thread.sleep(50) }
        return get() ?: error("timed out")
    }

    /** The connector keeps its push keys in AndroidKeyStore, which the JVM lacks: an in-memory one. */
    private object TestKeyStore : Provider("AndroidKeyStore", "1", "in-memory AndroidKeyStore for tests") {
        /**
         * One map shared by every Gen and Store instance, so a key generated under an alias is
         * visible to any KeyStore that loads this provider later; the synchronized wrapper keeps
         * concurrent access consistent.
         */
        val stored: MutableMap<String, Key> = Collections.synchronizedMap(HashMap())

        init {
            // Each Service overrides newInstance to build its spi directly, so the provider never
            // needs to load the named class by reflection.
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                override fun newInstance(p: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyGenerator", "AES", Gen::class.java.name, null, null) {
                override fun newInstance(p: Any?): Any = Gen()
            })
        }

        class Gen : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) {}
            override fun engineInit(keysize: Int, random: SecureRandom?) {}
            /**
             * Only this overload records an alias, read from the KeyGenParameterSpec's
             * keystoreAlias; any other parameter type fails the cast.
             */
            override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
            /**
             * Each call creates a random 32-byte AES key and stores it under the alias from the
             * most recent parameterised init, replacing any earlier key with that alias.
             */
            override fun engineGenerateKey(): SecretKey =
                SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { stored[alias] = it }
        }

        class Store : KeyStoreSpi() {
            /**
             * Returns a SecretKeyEntry only when the stored key is a SecretKey; an unknown alias
             * gives null.
             */
            override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
                (stored[alias] as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
            override fun engineGetKey(alias: String, password: CharArray?) = stored[alias]
            override fun engineGetCertificateChain(alias: String) = null
            override fun engineGetCertificate(alias: String) = null
            override fun engineGetCreationDate(alias: String) = Date()
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<java.security.cert.Certificate>?) { stored[alias] = key }
            override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<java.security.cert.Certificate>?) {}
            override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) {}
            override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
            /**
             * Enumerates a copy of the keys, so changes to the map during enumeration do not
             * affect it.
             */
            override fun engineAliases() = Collections.enumeration(stored.keys.toList())
            override fun engineContainsAlias(alias: String) = alias in stored
            override fun engineSize() = stored.size
            override fun engineIsKeyEntry(alias: String) = alias in stored
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
            /**
             * Store and load do nothing, so keys live only in the shared map for the life of the
             * process.
             */
            override fun engineStore(stream: OutputStream?, password: CharArray?) {}
            override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        }
    }
}
