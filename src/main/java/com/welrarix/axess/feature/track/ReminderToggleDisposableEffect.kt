package com.welrarix.axess.feature.track

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class ReminderToggleDisposableEffect(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    /**
     * Stops the listener receiving preference changes once the effect is disposed.
     */
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
