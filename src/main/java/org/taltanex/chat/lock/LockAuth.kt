package org.taltanex.chat.lock

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Biometric (with device-credential fallback) gate for unlocking. One per host
 * FragmentActivity.
 */
class LockAuth(private val activity: FragmentActivity) {

    sealed interface Result {
        data object Success : Result
        data object Cancelled : Result
        data class Error(val message: String) : Result
    }

    companion object {
        /**
         * Either a biometric or the device PIN, pattern or password is accepted.
         */
        val AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL

        /** Shared wording for the two places that can find no screen lock. */
        const val NO_SCREEN_LOCK =
            "Your phone has no screen lock. Set a PIN, pattern or password first."
    }

    /**
     * Holds at most one callback. Each handler clears it before calling it, so a callback can
     * start a new request.
     */
    private var pending: ((Result) -> Unit)? = null

    private val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(
                result: BiometricPrompt.AuthenticationResult,
            ) {
                // Cleared before anything else, so the start/stop that comes with the dialog
                // closing is not mistaken for leaving the app.
                AppLock.authenticating = false
                val p = pending
                pending = null
                // Hand the result to the waiting request, if any.
                if (p != null) p(Result.Success)
                // No waiting request but the app is locked: finish the job
                // and unlock.
                else if (AppLock.locked.value) AppLock.unlock()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                AppLock.authenticating = false
                // An error with no waiting request is dropped, and the lock state stays as it is.
                val p = pending ?: return
                pending = null
                p(
                    when (errorCode) {
                        // These three are user or system dismissals. They are reported as
                        // Cancelled and not shown as an error.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        -> Result.Cancelled
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> Result.Error(NO_SCREEN_LOCK)
                        else -> Result.Error(errString.toString())
                    }
                )
            }
            // onAuthenticationFailed (single bad read) keeps the prompt open by
            // design: it has its own too-many-tries → lockout error.
        },
    )

    /**
     * False when the device has no screen lock at all; the prompt would then
     * fail with ERROR_NO_DEVICE_CREDENTIAL.
     */
    fun hasScreenLock(): Boolean =
        (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    fun authenticate(
        title: String,
        subtitle: String?,
        onResult: (Result) -> Unit,
    ) {
        // Ignore overlapping requests; the in-flight one answers.
        if (AppLock.authenticating) return

        // Fail early with our own message instead of the prompt's error a beat
        // later, which reads as broken.
        if (!hasScreenLock()) {
            onResult(Result.Error(NO_SCREEN_LOCK))
            return
        }

        // Without required confirmation, a passive biometric such as face can succeed with no
        // extra tap.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .apply { subtitle?.let { setSubtitle(it) } }
            // Biometric with device-credential fallback.
            .setAllowedAuthenticators(AUTHENTICATORS)
            .setConfirmationRequired(false)
            .build()

        // Both are set before the prompt opens, so its callbacks and the onStop it causes see
        // them.
        pending = onResult
        AppLock.authenticating = true
        try {
            prompt.authenticate(info)
        } catch (e: Exception) {
            // A lock that swallows the taps forever is strictly worse than an
            // honest message.
            AppLock.authenticating = false
            pending = null
            onResult(Result.Error(e.message ?: "Couldn't open the unlock prompt"))
        }
    }

    /**
     * Dismiss the prompt if one is up. Does nothing once
     * [AppLock.authenticating] has been cleared.
     */
    fun cancel() {
        if (AppLock.authenticating) prompt.cancelAuthentication()
    }
}
