package org.taltanex.chat.notify

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.call.CallPhase
import org.taltanex.chat.core.IceException
import org.taltanex.chat.ui.settings.AppPrefs

/**
 * Single owner of how this phone is woken while it's in the background:
 * UnifiedPush, FCM, or the live [ConnectionService] connection. Every entry
 * point funnels through [apply], so only one wake path is active at a time.
 *
 * While a push path is active and the app is in the background, the core is
 * stopped [IDLE_AFTER_MS] after backgrounding, unless a wake-up is busy or a
 * call is still running.
 *
 * The push token last sent to the server is remembered only as a SHA-256
 * hash, and only after the server accepted it.
 */
object Push {
    private const val IDLE_AFTER_MS = 3_000L
    private const val PREFS = "ice_push"
    private const val K_SENT = "server_token"

    private lateinit var app: IceChatApp
    private val _mode = MutableStateFlow(PushMode.CONNECTION)
    private val _distributor = MutableStateFlow<String?>(null)

    val mode: StateFlow<PushMode> = _mode
    val distributor: StateFlow<String?> = _distributor

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private val serverLock = Mutex()

    @Volatile private var decided: Boolean = false
    @Volatile private var wanted: Token? = null

    private var setup: Job? = null
    private val idle = object : Runnable { override fun run() {
        // The mode may have changed to the connection after this was posted.
        if (_mode.value == PushMode.CONNECTION) return
        if (inForeground() || WakeUp.busy) return
        // A missing or Ended phase means no call. During a call the stop is retried every 30
        // seconds instead of cutting it off.
        if (app.core.calls.state.value?.phase.let { it != null && it != CallPhase.Ended }) {
            main.postDelayed(this, 30_000); return
            }
        app.core.stop()
    } }

    fun init(app: IceChatApp) {
        this.app = app
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = main.removeCallbacks(idle)
            override fun onStop(owner: LifecycleOwner) = idleSoon()
        })
        NetworkWatch.register(app)
        apply(app)
    }

    @Synchronized
    fun apply(c: Context) {
        // Receivers can call in before init has run.
        if (!::app.isInitialized) app = c.applicationContext as IceChatApp
        if (!app.core.hasAccount) return // nothing to register without an account

        val prefs = AppPrefs.of(app)
        val up = if (prefs.useUnifiedPush.value) UnifiedPushSupport.current(app) else null
        // Clears the setting when no distributor is available.
        if (prefs.useUnifiedPush.value && up == null)
            prefs.setUseUnifiedPush(false)
        val next = when {
            up != null -> PushMode.UNIFIED_PUSH
            Fcm.available(app) -> PushMode.FCM
            else -> PushMode.CONNECTION
        }
        enter(next, up)
        // Only the newest setup job should call want.
        setup?.cancel()
        setup = scope.launch {
            when (next) {
                // Without an FCM token, fall back to the live connection and clear the server's
                // token.
                PushMode.FCM -> Fcm.token(app)?.let { want("fcm" to it) } ?: run {
                        enter(PushMode.CONNECTION, null)
                        want(null)
                    }
                PushMode.UNIFIED_PUSH -> UnifiedPushSupport.register(app)
                PushMode.CONNECTION -> want(null)
            }
        }
    }
    @Synchronized
    internal fun enter(next: PushMode, distributor: String?) {
        _distributor.value = distributor
        _mode.value = next
        // Paths other than the chosen one are shut off, so only one path can wake the phone.
        if (next != PushMode.FCM) Fcm.disable(app)
        if (next != PushMode.UNIFIED_PUSH) UnifiedPushSupport.stop(app)
        if (next == PushMode.CONNECTION) { ConnectionService.start(app); Watchdog.schedule(app) }
        else { ConnectionService.stop(app); Watchdog.cancel(app); if (!inForeground()) idleSoon() }
    }

    fun onFcmToken(c: Context, token: String) {
        if (!::app.isInitialized) app = c.applicationContext as IceChatApp
        // Late tokens from a path that is no longer active are ignored.
        if (_mode.value == PushMode.FCM) want("fcm" to token)
    }

    fun onUnifiedPushEndpoint(c: Context, url: String) {
        if (!::app.isInitialized) app = c.applicationContext as IceChatApp
        if (_mode.value == PushMode.UNIFIED_PUSH) want("unifiedpush" to url)
    }

    /**
     * Turns UnifiedPush off after it failed and re-applies the wake mode
     * on the main thread.
     */
    fun onUnifiedPushFailed(c: Context) {
        if (!::app.isInitialized) app = c.applicationContext as IceChatApp
        val prefs = AppPrefs.of(app)
        if (!prefs.useUnifiedPush.value) return
        prefs.setUseUnifiedPush(false)
        main.post { apply(app) }
    }

    fun onOnline() { if (::app.isInitialized) syncServer() }

    internal fun want(token: Token?) { wanted = token; decided = true; syncServer() }

    private fun syncServer() {
        if (!decided) return // nothing to send until a token has been decided on
        scope.launch {
            // Syncs run one at a time, so a stored digest always belongs to the last request that
            // completed.
            serverLock.withLock {
                val token: Token? = wanted
                // For example, ("fcm", "abc") becomes "fcm:abc", and null becomes "none".
                val value = token?.let { it.first + ":" + it.second } ?: "none"
                val digest = sha256(value)
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Only a change since the last accepted token is sent. Removal hashes "none", so
                // it is also sent only once.
                if (prefs.getString(K_SENT, null) != digest) {
                    try {
                        if (token == null) app.core.client.deletePushToken()
                        else app.core.client.setPushToken(token.first, token.second)
                        // A token replaced while its request was in flight is not recorded as
                        // sent, so the sync queued by that replacement, which waits on the lock,
                        // still compares against its own digest.
                        if (wanted == token) prefs.edit().putString(K_SENT, digest).apply()
                    } catch (_: IceException.Refused) {
                        // If the server refuses an endpoint, UnifiedPush is turned off and the
                        // mode is re-applied, falling back to FCM or the connection.
                        if (token?.first == "unifiedpush")
                            onUnifiedPushFailed(app)
                    }
                    catch (_: Throwable) {/* not stored, so the next sync tries again */}
                }
            }
        }
    }

    internal fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { b -> "%02x".format(b) }

    /**
     * Replaces any pending stop, so the delay restarts instead of stacking.
     */
    fun idleSoon(delayMs: Long = IDLE_AFTER_MS) { main.removeCallbacks(idle); main.postDelayed(idle, delayMs) }

    internal fun inForeground(): Boolean = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}

internal typealias Token = Pair<String, String> // channel name to value (endpoint url or fcm token)
