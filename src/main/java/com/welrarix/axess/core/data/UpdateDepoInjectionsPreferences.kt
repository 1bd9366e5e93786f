package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updateDepoInjectionsPreferences(
    transform: (List<DepoInjection>) -> List<DepoInjection>,
    prefs: MutablePreferences,
) {
    // The transform's result is written back in full, so undecodable stored injections are lost
    // once any update runs here.
    prefs[TrackerStore.Keys.DEPO_INJECTIONS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.DEPO_INJECTIONS]?.let { runCatching { json.decodeFromString<List<DepoInjection>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}
