/*
 * Builds the app's Compose theme from the stored appearance settings. The settings-reading
 * IceChatTheme collects each preference as state, picks a palette and passes an IceAppearance to
 * the second overload. That overload syncs the window and system bars, publishes the palette,
 * bubble style and text settings through composition locals, and maps the palette to a Material3
 * colour scheme and typography. It then draws the gradient backdrop behind the content, and it
 * rebuilds the scheme and typography only when their inputs change.
 */
package org.taltanex.chat.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import org.taltanex.chat.ui.settings.AppPrefs

/** Material3 [ColorScheme] built from this [IcePalette]. */
private fun IcePalette.colorScheme(): ColorScheme {
    // Light themes draw secondary, tertiary and error content in white, while dark themes use the
    // background colour.
    val onRaw = if (light) Color.White else bg
    return if (light) {
        lightColorScheme(
            primary = accent,
            onPrimary = onAccent,
            primaryContainer = bubbleOwn,
            onPrimaryContainer = text,

            secondary = soft,
            onSecondary = onRaw,

            tertiary = success,
            onTertiary = onRaw,

            background = bg,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = card,
            onSurfaceVariant = dim,

            error = danger,
            onError = onRaw,

            outline = line,
            outlineVariant = line,
            surfaceContainer = card
        )
    } else {
        // Every on-colour for the filled roles here is bg, including onPrimary, which the light
        // scheme takes from onAccent instead.
        darkColorScheme(
            primary = accent,
            onPrimary = bg,
            primaryContainer = bubbleOwn,
            onPrimaryContainer = text,

            secondary = soft,
            onSecondary = bg,

            tertiary = success,
            onTertiary = bg,

            background = bg,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = card,
            onSurfaceVariant = dim,

            error = danger,
            onError = bg,

            outline = line,
            outlineVariant = line,
            surfaceContainer = card
        )
    }
}

/** Full-screen backdrop: a vertical gradient from `deep` into `bg`. */
fun IcePalette.backgroundBrush(): Brush = Brush.verticalGradient(
    0f to deep,
    0.4f to bg,
    1f to bg
)

/** Reads the persisted appearance + text settings and wraps [content] accordingly. */
@Composable
fun IceChatTheme(content: @Composable () -> Unit) {
    // Each collected preference is a state read, so a change to any of them recomposes this
    // function and rebuilds the appearance below.
    val prefs = AppPrefs.of(LocalContext.current).appearance
    val themeId by prefs.themeId.collectAsState()
    val accentOverride by prefs.accentOverride.collectAsState()
    val bubbleStyle by prefs.bubbleStyle.collectAsState()
    val fontId by prefs.fontFamily.collectAsState()
    val textScale by prefs.textScale.collectAsState()
    val fontWeight by prefs.fontWeight.collectAsState()
    val scaleChatOnly by prefs.scaleChatOnly.collectAsState()

    // The palette is keyed only on theme and accent, so bubble or text changes reuse the same
    // palette instance and skip the colour-scheme rebuild further down.
    val palette = remember(themeId, accentOverride) {
        val base = IcePalettes.of(themeId)
        // A null override keeps the base palette's own accent, and a stored value is turned into a
        // Color before it replaces it.
        accentOverride?.let { base.withAccent(Color(it)) } ?: base
    }
    IceChatTheme(
        IceAppearance(
            palette = palette,
            bubbles = bubbleStyle,
            text = IceTextSettings(IceFont.of(fontId), textScale, fontWeight, scaleChatOnly)
        ),
        content = content
    )
}

/** Wraps [content] in the app theme for the given [appearance]. */
@Composable
fun IceChatTheme(appearance: IceAppearance, content: @Composable () -> Unit) {
    val palette = appearance.palette
    SystemBars(palette)
    CompositionLocalProvider(
        LocalIcePalette provides palette,
        LocalBubbleStyle provides appearance.bubbles,
        LocalIceFonts provides appearance.text
    ) {
        // The remember keys compare by equality, so an equal palette or text settings object
        // reuses the cached scheme or typography.
        val colors = remember(palette) { palette.colorScheme() }
        val type = remember(appearance.text) { iceTypography(appearance.text.appFamily()) }
        MaterialTheme(colorScheme = colors, shapes = IceShapes, typography = type) {
            // The top 40% fades from `deep` into `bg`, and the rest stays solid `bg`. The text
            // settings apply app-wide here; the chat surfaces add their own under "Chat text only".
            Box(Modifier.fillMaxSize().background(palette.backgroundBrush())) { ProvideIceText(content = content) }
        }
    }
}

/** Sync the window background and system bar icon contrast to the active palette. */
@Composable
private fun SystemBars(palette: IcePalette) {
    val view = LocalView.current
    // Edit-mode previews have no real Activity window, so the bar sync is skipped entirely.
    if (view.isInEditMode) return
    // SideEffect runs after every successful composition, so the window always follows the latest
    // palette.
    SideEffect {
        // A context that is not directly an Activity yields no window, and nothing is changed.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // Setting the window background to bg keeps areas outside the Compose content the same
        // colour as the theme.
        window.setBackgroundDrawable(ColorDrawable(palette.bg.toArgb()))
        WindowCompat.getInsetsController(window, view).apply {
            // A light palette asks for dark bar icons so they stay readable, and a dark palette
            // asks for light ones.
            isAppearanceLightStatusBars = palette.light
            isAppearanceLightNavigationBars = palette.light
        }
    }
}
