package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences

// Removes every stored preference inside a DataStore edit.

internal class ClearAllPreferencesAction : suspend MutablePreferences.() -> Unit {
    /**
     * Drops every key in the store in one edit, not only tracker entries.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.clear()
    }
}
