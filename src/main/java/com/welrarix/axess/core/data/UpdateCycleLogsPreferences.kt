package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updateCycleLogsPreferences(
    transform: (List<CycleDayLog>) -> List<CycleDayLog>,
    prefs: MutablePreferences,
) {
    // Whatever transform returns overwrites the key, so an unreadable stored value is replaced by
    // transform applied to an empty list.
    prefs[TrackerStore.Keys.CYCLE_LOGS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.CYCLE_LOGS]?.let { runCatching { json.decodeFromString<List<CycleDayLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}
