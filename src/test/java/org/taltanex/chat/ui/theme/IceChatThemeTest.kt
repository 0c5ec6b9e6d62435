/*
 * Renders a title, a section label and a button inside IceChatTheme after saving the Inter font as
 * the appearance font, then checks that each text is displayed. A plain Application runs the test,
 * and native graphics mode makes Robolectric really parse the font file.
 */
package org.taltanex.chat.ui.theme

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.taltanex.chat.ui.components.IceButton
import org.taltanex.chat.ui.components.IceIcons
import org.taltanex.chat.ui.components.SectionLabel
import org.taltanex.chat.ui.components.Title
import org.taltanex.chat.ui.settings.AppPrefs

/** The app's theme, read from the saved appearance, around first-commit components. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// Native graphics: fonts are really parsed, so a broken font file fails the test.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IceChatThemeTest {
    /**
     * Launches a ComponentActivity before the test, so compose.activity can reach AppPrefs.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun componentsShowTheirTextsInABundledFont() {
        // A bundled font, so the theme's typography loads res/font/inter.ttf.
        AppPrefs.of(compose.activity).appearance.setFontFamily(IceFont.Inter.id)
        // The font is saved before setContent, so the theme reads it on its first composition.
        compose.setContent {
            IceChatTheme {
                Column {
                    Title("Frozen Chat", subtitle = "End-to-end encrypted")
                    SectionLabel("Privacy")
                    IceButton(text = "Unlock", onClick = {}, icon = IceIcons.lock)
                }
            }
        }
        compose.onNodeWithText("Frozen Chat").assertIsDisplayed()
        // SectionLabel displays its text in upper case, so "Privacy" is found as "PRIVACY".
        compose.onNodeWithText("PRIVACY").assertIsDisplayed()
        compose.onNodeWithText("Unlock").assertIsDisplayed()
    }
}
