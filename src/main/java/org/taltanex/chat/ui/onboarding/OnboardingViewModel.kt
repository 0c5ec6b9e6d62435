/*
 * Holds the onboarding form fields and their error texts as Compose state, and wraps each server
 * call on core.client so that an IceException becomes text the screens can show. checkUsername
 * must succeed before createAccount: it writes the normalized name back into username and loads
 * the signup mode. createAccount fills recoveryWords, and forgetWords clears them. For every call,
 * null means success; otherwise the call returns a screen name or a message.
 */
package org.taltanex.chat.ui.onboarding

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import org.taltanex.chat.IceChatApp
import org.taltanex.chat.core.IceException
import org.taltanex.chat.core.LinkRequest
import org.taltanex.chat.core.normalizeUsername
import org.taltanex.chat.data.Core

/**
 * Shared across the onboarding screens.
 */
class OnboardingViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast assumes the Application is IceChatApp; with any other class, constructing this view
     * model throws ClassCastException.
     */
    private val core: Core = (app as IceChatApp).core

    var username by mutableStateOf("")
    var licenceKey by mutableStateOf("")
    /**
     * This stays "open" until checkUsername succeeds, which replaces it with the mode from the
     * server's signup config.
     */
    var signupMode by mutableStateOf("open")

    var usernameError by mutableStateOf<String?>(null)
    var licenceError by mutableStateOf<String?>(null)

    suspend fun checkUsername(): Boolean {
        val normalized = normalizeUsername(username.trim())
        if (normalized == null) {
            usernameError = USERNAME_RULES
            return false
        }
        // The normalized name is written back so that createAccount sends exactly the name that
        // passed this check.
        username = normalized
        usernameError = null
        try {
            val config = core.client.signupConfig()
            signupMode = config.mode
        } catch (e: IceException) {
            // The name itself was valid here; only the config fetch failed, but its message still
            // appears under the username field.
            usernameError = describe(e)
            return false
        }
        return true
    }

    var recoveryWords: List<String> by mutableStateOf(emptyList())
        private set

    fun startCore() = core.start()

    /** @return null on success, or the screen to send the user to. */
    suspend fun createAccount(): String? {
        // A blank or whitespace-only key is sent as null, so "  " becomes null.
        val licence = licenceKey.trim().ifEmpty { null }
        try {
            val created = core.client.createAccount(username, licence, "android")
            recoveryWords = created.recoveryWords
            return null
        } catch (e: IceException) {
            // A failure that is not Refused has a null code and falls through to the else branch.
            when ((e as? IceException.Refused)?.code) {
                "username_taken" -> { usernameError = "That username is taken."; return "username" }
                "license_required", "license_invalid", "license_used" -> {
                    licenceError = "That licence key isn't valid."
                    return "licence"
                }
                else -> { usernameError = describe(e); return "username" }
            }
        }
    }

    fun forgetWords() { recoveryWords = emptyList() }

    /** @return null on success, or a message. */
    suspend fun setPin(pin: String): String? = try {
        core.client.setRecoveryPin(pin); null
    } catch (e: IceException) {
        describe(e)
    }

    /** @return null on success, or the message to show above the form. */
    suspend fun recover(username: String, words: String, pin: String?): String? = try {
        // An empty PIN is sent as null, and a null PIN stays null.
        core.client.recoverAccount(username.trim(), words, pin?.ifEmpty { null }, "android")
        null
    } catch (e: IceException) {
        when (e) {
            is IceException.Unauthorized ->
                "Those words, that username or the PIN don't match."
            is IceException.Invalid ->
                "Check the 24 words: one of them is misspelled."
            else -> describe(e)
        }
    }

    @Throws(IceException::class)
    suspend fun beginLink(): LinkRequest = core.client.beginLink()

    /** @return null on success, or a message. */
    suspend fun completeLink(link: LinkRequest): String? = try {
        val info = link.complete("android")
        // Incoming history is only expected when the completed link reports that it was offered.
        if (info.historyOffered) core.devicesRepo.expectIncoming()
        null
    } catch (e: IceException) {
        describe(e)
    }

    companion object {
        const val USERNAME_RULES = "3–32 characters: a–z, 0–9, dot, underscore"

        /**
         * For Invalid, the reason is capitalized and given a full stop, so "bad word" becomes "Bad
         * word.".
         */
        fun describe(e: IceException): String = when (e) {
            is IceException.Network -> "No connection to the server. Check your network and try again."
            is IceException.RateLimited -> "Too many attempts. Please wait a little."
            is IceException.Refused -> "The server refused this (${e.code})."
            is IceException.Invalid -> e.reason.replaceFirstChar { it.uppercase() } + "."
            is IceException.Internal -> "Something went wrong on this phone. Please try again."
            is IceException.Unauthorized -> "This phone was signed out."
            else -> e.message ?: "Something went wrong."
        }
    }
}
