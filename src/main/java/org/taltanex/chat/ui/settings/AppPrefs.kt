/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors each setting in a
 * MutableStateFlow, which is exposed read-only as a StateFlow so observers see changes as they
 * happen. Each value is read from the file once, when the single instance is built. Each setter
 * writes the file with apply() and then sets the flow, so the flow shows the new value before the
 * asynchronous disk write ends. List settings are saved as comma-joined strings and split back
 * when loaded. Callers get the shared instance through of().
 */
package org.taltanex.chat.ui.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppPrefs private constructor(private val sp: SharedPreferences) {
    companion object {
        private const val FILE = "ice_app_prefs"

        private const val K_PREVIEWS = "notification_previews"
        private const val K_SCREEN = "screen_security"
        private const val K_KEYBOARD = "incognito_keyboard"
        private const val K_LOCK = "app_lock"
        private const val K_RELAY = "always_relay_calls"
        private const val K_TIMER = "default_disappearing_timer"
        private const val K_LOCK_AFTER = "app_lock_after_seconds"
        private const val K_STICKER_RECENTS = "sticker_recents"
        private const val K_STICKER_ORDER = "sticker_pack_order"
        private const val K_STICKER_HIDDEN = "sticker_packs_hidden"
        private const val K_VOICE_HINT = "voice_hint_seen"
        private const val K_UNIFIED_PUSH = "unified_push"
        private const val K_BACKGROUND_ASKED = "background_asked"
        private const val K_USERNAME_ASKED = "username_asked"
        /**
         * Upper bound on the recent-sticker list that addRecentSticker enforces.
         */
        const val MAX_STICKER_RECENTS = 24

        /**
         * Volatile so that a thread taking the unlocked path in of() sees an instance that is
         * fully published.
         */
        @Volatile private var instance: AppPrefs? = null

        /**
         * Double-checked locking builds at most one instance. The second null check inside
         * synchronized covers threads that raced past the first check. Using applicationContext
         * keeps the singleton from holding an Activity.
         */
        fun of(context: Context): AppPrefs = instance ?: synchronized(this) {
            instance ?: AppPrefs(
                context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }

    /**
     * Gets the same SharedPreferences object, so both classes write to one file.
     */
    val appearance = AppearancePrefs(sp)

    /**
     * The stored value is read once, at construction. Later edits made to the file outside this
     * class do not reach the flow.
     */
    private fun flag(key: String, def: Boolean) = MutableStateFlow(sp.getBoolean(key, def))
    /**
     * Shared by all boolean setters: it persists first, then publishes the value to observers.
     */
    private fun put(key: String, v: Boolean, flow: MutableStateFlow<Boolean>) {
        sp.edit().putBoolean(key, v).apply()
        flow.value = v
    }

    private val _notificationPreviews = flag(K_PREVIEWS, false)
    /** Show message previews in notifications. */
    val notificationPreviews: StateFlow<Boolean> = _notificationPreviews

    private val _screenSecurity = flag(K_SCREEN, true)
    /** Block screenshots and recents thumbnails. */
    val screenSecurity: StateFlow<Boolean> = _screenSecurity

    private val _incognitoKeyboard = flag(K_KEYBOARD, true)
    /** Request keyboard incognito mode. */
    val incognitoKeyboard: StateFlow<Boolean> = _incognitoKeyboard

    private val _appLock = flag(K_LOCK, false)
    /** Lock the app behind device authentication. */
    val appLock: StateFlow<Boolean> = _appLock

    private val _alwaysRelayCalls = flag(K_RELAY, false)
    /** Always use a TURN relay for calls. */
    val alwaysRelayCalls: StateFlow<Boolean> = _alwaysRelayCalls

    /**
     * The elvis fallback gives the flow a non-null type; a missing key already yields the "off"
     * default.
     */
    private val _defaultTimer = MutableStateFlow(sp.getString(K_TIMER, "off") ?: "off")
    /** off | 1h | 1d | 1w | 4w */
    val defaultTimer: StateFlow<String> = _defaultTimer
    fun setDefaultTimer(v: String) { sp.edit().putString(K_TIMER, v).apply(); _defaultTimer.value = v }

    /** Seconds for the selected default timer; 0 for "off" or unknown keys. */
    fun defaultTimerSeconds(): Int = when (_defaultTimer.value) {
        "1h" -> 3600; "1d" -> 86400; "1w" -> 604800; "4w" -> 2419200
        else -> 0
    }

    /** App lock timeout, in seconds. */
    private val _lockAfter = MutableStateFlow(sp.getInt(K_LOCK_AFTER, 60))
    val lockAfter: StateFlow<Int> = _lockAfter
    /**
     * The value is stored as given, with no range check.
     */
    fun setLockAfter(seconds: Int) { sp.edit().putInt(K_LOCK_AFTER, seconds).apply(); _lockAfter.value = seconds }

    private fun list(key: String): List<String> =
        (sp.getString(key, null) ?: "").split(',').filter { it.isNotBlank() }

    /** Most-recent first sticker keys. */
    private val _stickerRecents = MutableStateFlow(list(K_STICKER_RECENTS))
    val stickerRecents: StateFlow<List<String>> = _stickerRecents
    /** Moves the key to the front, keeping at most MAX_STICKER_RECENTS entries. */
    fun addRecentSticker(key: String) {
        // Puts the key at the front and drops its earlier copy, then truncates the list. For
        // example, recents [a, b, c] with b added become [b, a, c]. When 24 keys are held, adding
        // a new key drops the oldest one.
        val next = (listOf(key) + _stickerRecents.value.filter { it != key })
            .take(MAX_STICKER_RECENTS)
        // Keys must not contain commas, because list() splits on them when it reloads the setting.
        sp.edit().putString(K_STICKER_RECENTS, next.joinToString(",")).apply()
        _stickerRecents.value = next
    }
    /**
     * Removing the key and storing an empty string both load back as an empty list through list().
     */
    fun clearRecentStickers() { sp.edit().remove(K_STICKER_RECENTS).apply(); _stickerRecents.value = emptyList() }

    /** Sticker pack order and the set of hidden packs. */
    private val _stickerPackOrder = MutableStateFlow(list(K_STICKER_ORDER))
    val stickerPackOrder: StateFlow<List<String>> = _stickerPackOrder
    /**
     * Saved as a list and rebuilt as a set, so any repeated ids collapse into one.
     */
    private val _hiddenStickerPacks = MutableStateFlow(list(K_STICKER_HIDDEN).toSet())
    val hiddenStickerPacks: StateFlow<Set<String>> = _hiddenStickerPacks
    fun setStickerPackOrder(ids: List<String>) {
        // The order is saved exactly as passed, with no de-duplication.
        sp.edit().putString(K_STICKER_ORDER, ids.joinToString(",")).apply(); _stickerPackOrder.value = ids
    }
    fun setStickerPackHidden(id: String, hidden: Boolean) {
        // Set plus and minus leave the set unchanged when the id is already hidden or already
        // shown. The write still happens in that case.
        val next = if (hidden) _hiddenStickerPacks.value + id else _hiddenStickerPacks.value - id
        sp.edit().putString(K_STICKER_HIDDEN, next.joinToString(",")).apply(); _hiddenStickerPacks.value = next
    }

    /** One-shot voice hint. */
    private val _voiceHintSeen = flag(K_VOICE_HINT, false)
    val voiceHintSeen: StateFlow<Boolean> = _voiceHintSeen
    /**
     * One-way: this only ever stores true, and nothing here resets it.
     */
    fun setVoiceHintSeen() = put(K_VOICE_HINT, true, _voiceHintSeen)

    /** Off by default; UnifiedPush is opt-in. */
    private val _useUnifiedPush = flag(K_UNIFIED_PUSH, false)
    val useUnifiedPush: StateFlow<Boolean> = _useUnifiedPush
    fun setUseUnifiedPush(v: Boolean) = put(K_UNIFIED_PUSH, v, _useUnifiedPush)

    fun setNotificationPreviews(v: Boolean) = put(K_PREVIEWS, v, _notificationPreviews)
    fun setScreenSecurity(v: Boolean) = put(K_SCREEN, v, _screenSecurity)
    fun setIncognitoKeyboard(v: Boolean) = put(K_KEYBOARD, v, _incognitoKeyboard)
    fun setAppLock(v: Boolean) = put(K_LOCK, v, _appLock)
    fun setAlwaysRelayCalls(v: Boolean) = put(K_RELAY, v, _alwaysRelayCalls)

    /** Set once the background prompt has been shown. */
    private val _backgroundAsked = flag(K_BACKGROUND_ASKED, false)
    val backgroundAsked: StateFlow<Boolean> = _backgroundAsked
    /**
     * Like the voice hint, this flag is only ever set to true.
     */
    fun setBackgroundAsked() = put(K_BACKGROUND_ASKED, true, _backgroundAsked)

    /** Set once the username prompt has been shown. */
    private val _usernameAsked = flag(K_USERNAME_ASKED, false)
    val usernameAsked: StateFlow<Boolean> = _usernameAsked
    fun setUsernameAsked() = put(K_USERNAME_ASKED, true, _usernameAsked)
}
