package com.welrarix.axess.core.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.welrarix.axess.core.data.LocalDataWipe
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app lock: the user's on/off choice, kept in [LocalDataWipe.APP_LOCK] so deleting all data
 * turns it off, and whether the app is locked right now. Unlocking goes through the device's own
 * authentication (biometrics or the screen lock).
 */
object AppLock {
    private const val KEY_ENABLED = "enabled"
    private const val AUTHENTICATORS = BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    private val lockedNow = MutableStateFlow(false)

    /** Whether the app is locked now; AppLockGate hides the app while this is true. */
    val locked: StateFlow<Boolean> = lockedNow

    private fun prefs(context: Context) =
        context.getSharedPreferences(LocalDataWipe.APP_LOCK, Context.MODE_PRIVATE)

    /** Whether the user turned the lock on. */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /** Turns the lock on or off; turning it off also unlocks. */
    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (!enabled) lockedNow.value = false
    }

    /** Whether this device has a screen lock or biometrics the lock can ask for. */
    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    /** Locks the app, if the user turned the lock on. */
    fun lock(context: Context) {
        if (isEnabled(context)) lockedNow.value = true
    }

    /** Unlocks the app after a successful authentication. */
    fun unlock() {
        lockedNow.value = false
    }

    /**
     * Asks the device to authenticate the user, with [title] and [subtitle] on its prompt, and
     * runs [onSuccess] once it has. A cancelled or failed prompt changes nothing.
     */
    fun authenticate(activity: FragmentActivity, title: String, subtitle: String, onSuccess: () -> Unit) {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build(),
        )
    }
}
