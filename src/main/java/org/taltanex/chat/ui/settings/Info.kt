/*
 * Fixed title and body pairs for settings info entries. Each constant passes both strings through
 * the constructor, and nothing is computed at runtime.
 */
package org.taltanex.chat.ui.settings

/** Plain text for settings entries. */
enum class Info(val title: String, val text: String) {
    /**
     * The title and the text are read only through the two constructor properties.
     */
    Username(
        "Username",
        "People find you by this username. It's the only thing that identifies you: no phone number, no email.",
    ),
    /**
     * The text says the key cannot be shown again, so no screen using this entry should offer to
     * show it.
     */
    RecoveryKey(
        "Recovery key",
        "Your Recovery Key (24 words) was shown once, when you created your account. It is never stored on this phone or on Frozen Chat servers, so it can't be displayed again. If you've lost it, keep this phone signed in: it is the only way into your account.",
    ),
    BuyKey(
        "Buy key",
        "Licence keys are sold separately, not in the app. When you have a key, tap Redeem key and enter it here.",
    ),
    Keys(
        "Your keys",
        "Your identity and message keys are created on your devices and never leave them. Frozen Chat servers only store and relay encrypted data they can't read.",
    ),
    /**
     * A literal string, so the build label changes only when this text is edited.
     */
    Build(
        "Build",
        "Frozen Chat 0.1.286 (286) · debug",
    ),
    Audit(
        "Audit status",
        "This is a preview. The app and its cryptography have not yet been independently audited.",
    ),
    Source(
        "Source code",
        "Frozen Chat is open source under the GNU AGPL-3.0 licence.",
    ),
    PrivacyPolicy(
        "Privacy policy",
        "The privacy policy will be published before the public release.",
    ),
    Transparency(
        "Transparency report",
        "Transparency reports will be published here once Frozen Chat is live.",
    ),
    Licences(
        "Licences",
        "Frozen Chat is licensed under the GNU AGPL-3.0 and uses open-source components under their own licences.",
    ),
}
