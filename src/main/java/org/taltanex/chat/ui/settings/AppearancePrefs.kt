/*
 * Holds the appearance settings as StateFlows that are read once from SharedPreferences when the
 * object is built. Each setter writes its preference with asynchronous apply() and then pushes the
 * new value into the matching flow, so observers update at once. Per-chat wallpapers are stored
 * under keys of the form "wallpaper.<peerHex>" next to the global "wallpaper" key, and are
 * gathered into one map at construction. Photo wallpapers live in files named by wallpaperFile,
 * which are deleted whenever a wallpaper stops being a photo. Choosing an app icon also switches
 * launcher aliases on and off through PackageManager.
 */
package org.taltanex.chat.ui.settings

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.taltanex.chat.ui.theme.BubbleStyle
import org.taltanex.chat.ui.theme.IceAppIcon
import org.taltanex.chat.ui.theme.IceFont
import org.taltanex.chat.ui.theme.Wallpaper
import org.taltanex.chat.ui.theme.IceTextScales
import kotlin.math.abs

/**
 * Client-side appearance settings, kept in device SharedPreferences. Chat wallpapers are
 * stored per conversation.
 */
class AppearancePrefs(private val sp: SharedPreferences) {

    private val _themeId = MutableStateFlow(sp.getString(K_THEME, "ice") ?: "ice")
    val themeId: StateFlow<String> = _themeId

    /**
     * The accent is stored as unsigned hex and parsed as a Long before toInt, so colours with the
     * alpha high bit set still read back. For example, "ff2196f3" becomes 4280391155L and then
     * -14575885. Parsing it as an Int would fail, and any unparsable text gives null.
     */
    private val _accentOverride = MutableStateFlow(
        sp.getString(K_ACCENT, null)?.toLongOrNull(16)?.toInt(),
    )
    /** null → the active theme's own accent. */
    val accentOverride: StateFlow<Int?> = _accentOverride

    private val _bubbleStyle = MutableStateFlow(readBubble())
    val bubbleStyle: StateFlow<BubbleStyle> = _bubbleStyle

    private val _wallpaper = MutableStateFlow(Wallpaper.fromJson(sp.getString(K_WALLPAPER, null)) ?: Wallpaper())
    val wallpaper: StateFlow<Wallpaper> = _wallpaper

    private val _chatWallpapers = MutableStateFlow(readChatWallpapers())
    val chatWallpapers: StateFlow<Map<String, Wallpaper>> = _chatWallpapers

    private val _appIcon = MutableStateFlow(sp.getString(K_ICON, "ice") ?: "ice")
    val appIcon: StateFlow<String> = _appIcon

    private val _fontFamily = MutableStateFlow(sp.getString(K_FONT, IceFont.System.id) ?: IceFont.System.id)
    val fontFamily: StateFlow<String> = _fontFamily

    /**
     * Snaps whatever was stored to the nearest entry of IceTextScales, so only listed scales reach
     * the UI; minBy throws if that list is empty.
     */
    private val _textScale = MutableStateFlow(sp.getFloat(K_SCALE, 1f).let { v -> IceTextScales.minBy { abs(it - v) } })
    val textScale: StateFlow<Float> = _textScale

    private val _fontWeight = MutableStateFlow(sp.getString(K_WEIGHT, "regular") ?: "regular")
    val fontWeight: StateFlow<String> = _fontWeight

    private val _scaleChatOnly = MutableStateFlow(sp.getBoolean(K_CHAT_ONLY, false))
    val scaleChatOnly: StateFlow<Boolean> = _scaleChatOnly

    fun setTheme(id: String) { sp.edit().putString(K_THEME, id).apply(); _themeId.value = id }

    fun setAccent(argb: Int?) {
        sp.edit().apply {
            // Integer.toHexString writes the unsigned form with no leading zeros, which is the
            // form the Long-based read above expects.
            if (argb == null) remove(K_ACCENT) else putString(K_ACCENT, Integer.toHexString(argb))
        }.apply()
        _accentOverride.value = argb
    }

    fun setBubbleStyle(b: BubbleStyle) {
        // The stored radius is clamped to MIN_RADIUS..MAX_RADIUS, the same range readBubble
        // applies on load.
        sp.edit()
            .putString(K_BUBBLE_STYLE, b.kind)
            .putInt(K_BUBBLE_RADIUS, b.radius.coerceIn(BubbleStyle.MIN_RADIUS, BubbleStyle.MAX_RADIUS))
            .putBoolean(K_BUBBLE_TAIL, b.tail)
            .apply()
        _bubbleStyle.value = b
    }

    /** Sets the global wallpaper (peerHex null) or a chat's own; any kind other than "photo"
     *  deletes the stored photo file ([wallpaperFile]). */
    fun setWallpaper(context: Context, peerHex: String?, w: Wallpaper?) {
        if (peerHex == null) {
            // A null wallpaper is saved as a default Wallpaper's JSON, not removed, so the global
            // key always stays present after this call.
            sp.edit().putString(K_WALLPAPER, (w ?: Wallpaper()).toJson()).apply()
            _wallpaper.value = w ?: Wallpaper()
        } else {
            sp.edit().apply {
                // A null wallpaper removes the per-chat key, so readChatWallpapers drops that chat
                // on the next load.
                if (w == null) remove("$K_WALLPAPER.$peerHex") else putString("$K_WALLPAPER.$peerHex", w.toJson())
            }.apply()
            _chatWallpapers.value = _chatWallpapers.value.toMutableMap().apply {
                if (w == null) remove(peerHex) else put(peerHex, w)
            }
        }
        // This runs for both the global and the per-chat case, and a null wallpaper also deletes
        // the file. If the file does not exist, delete() just returns false.
        if (w?.kind != "photo") wallpaperFile(context, peerHex).delete()
    }

    /** Drop a deleted chat's per-chat wallpaper reference + its photo file. */
    fun forgetChat(context: Context, peerHex: String) {
        // If the chat has a wallpaper entry, setWallpaper with null clears the key, the map entry
        // and the file. Otherwise only a leftover photo file is removed.
        if (_chatWallpapers.value.containsKey(peerHex)) setWallpaper(context, peerHex, null)
        else wallpaperFile(context, peerHex).delete()
    }

    /** Stores the icon and enables its launcher alias, disabling the others. */
    fun setAppIcon(context: Context, id: String) {
        sp.edit().putString(K_ICON, id).apply()
        _appIcon.value = id
        // Every alias is set, so the one matching IceAppIcon.of(id) ends up enabled and all the
        // others disabled. DONT_KILL_APP keeps the running process alive while components change.
        IceAppIcon.entries.forEach {
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context.packageName, context.packageName + it.alias),
                if (it == IceAppIcon.of(id)) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    fun setFontFamily(id: String) { sp.edit().putString(K_FONT, id).apply(); _fontFamily.value = id }
    /**
     * The value is stored exactly as given here. Only the initial load snaps it to an
     * IceTextScales entry.
     */
    fun setTextScale(v: Float) { sp.edit().putFloat(K_SCALE, v).apply(); _textScale.value = v }
    fun setFontWeight(v: String) { sp.edit().putString(K_WEIGHT, v).apply(); _fontWeight.value = v }
    fun setScaleChatOnly(v: Boolean) { sp.edit().putBoolean(K_CHAT_ONLY, v).apply(); _scaleChatOnly.value = v }

    /** "Reset to default" for the text section. */
    fun resetText() {
        // Removing the keys makes later reads fall back to their defaults, which match the values
        // assigned below.
        sp.edit().remove(K_FONT).remove(K_SCALE).remove(K_WEIGHT).remove(K_CHAT_ONLY).apply()
        _fontFamily.value = IceFont.System.id
        _textScale.value = 1f
        _fontWeight.value = "regular"
        _scaleChatOnly.value = false
    }

    /** "Reset all to default" for the Wallpaper & Theme section. */
    fun resetAll(context: Context) {
        // Only the global wallpaper key is removed. The per-chat "wallpaper.<peerHex>" keys, the
        // chatWallpapers map, the app icon and the per-chat photo files are left as they are.
        sp.edit()
            .remove(K_THEME).remove(K_ACCENT).remove(K_BUBBLE_STYLE).remove(K_BUBBLE_RADIUS)
            .remove(K_BUBBLE_TAIL).remove(K_WALLPAPER).apply()
        _themeId.value = "ice"
        _accentOverride.value = null
        _bubbleStyle.value = BubbleStyle()
        _wallpaper.value = Wallpaper()
        wallpaperFile(context, null).delete()
        // The text keys are cleared in their own separate edit, inside resetText.
        resetText()
    }

    /**
     * The defaults "glass", 18 and tail=true apply when no value has been saved, and a stored
     * radius outside the range is clamped.
     */
    private fun readBubble() = BubbleStyle(
        kind = sp.getString(K_BUBBLE_STYLE, "glass") ?: "glass",
        radius = sp.getInt(K_BUBBLE_RADIUS, 18).coerceIn(BubbleStyle.MIN_RADIUS, BubbleStyle.MAX_RADIUS),
        tail = sp.getBoolean(K_BUBBLE_TAIL, true),
    )

    /**
     * Scans every preference. The bare global key "wallpaper" has no trailing dot, so it is
     * excluded. Values that are not strings or fail to parse are dropped, and for example
     * "wallpaper.a1b2" maps to the key "a1b2".
     */
    private fun readChatWallpapers(): Map<String, Wallpaper> {
        val all = sp.all
        return all.mapNotNull { (k, v) ->
            if (k.startsWith("$K_WALLPAPER.")) {
                Wallpaper.fromJson(v as? String)?.let { w ->
                    k.removePrefix("$K_WALLPAPER.") to w
                }
            } else null
        }.toMap()
    }

    companion object {
        private const val K_THEME = "theme"
        private const val K_ACCENT = "accent"
        private const val K_BUBBLE_STYLE = "bubbleStyle"
        private const val K_BUBBLE_RADIUS = "bubbleRadius"
        private const val K_BUBBLE_TAIL = "bubbleTail"
        private const val K_WALLPAPER = "wallpaper"
        private const val K_ICON = "appIcon"
        private const val K_FONT = "fontFamily"
        private const val K_SCALE = "textScale"
        private const val K_WEIGHT = "fontWeight"
        private const val K_CHAT_ONLY = "scaleChatOnly"

        /** Location of the stored wallpaper photo for a chat, or the global one when peerHex is null. */
        fun wallpaperFile(context: Context, peerHex: String?): File =
            File(File(context.filesDir, "wallpapers"), "${peerHex ?: "global"}.jpg")
    }
}
