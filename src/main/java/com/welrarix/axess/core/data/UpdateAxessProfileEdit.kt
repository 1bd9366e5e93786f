package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal class UpdateAxessProfileEdit(
    private val store: TrackerStore,
    private val transform: (AxessProfileData) -> AxessProfileData
) {
    /**
     * The transform sees the profile as stored in this edit, and its result replaces the stored
     * JSON.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[TrackerStore.Keys.AXESS_PROFILE] = store.json.encodeToString(
            AxessProfileData.serializer(),
            transform(store.decodeProfile(preferences[TrackerStore.Keys.AXESS_PROFILE]))
        )
    }
}
