package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updatePrepLogsPreferences(
    transform: (List<PrepDoseLog>) -> List<PrepDoseLog>,
    prefs: MutablePreferences,
) {
    // The key is rewritten with the transform's output, discarding any stored text that failed to
    // decode as dose logs.
    prefs[TrackerStore.Keys.PREP_LOGS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.PREP_LOGS]?.let { runCatching { json.decodeFromString<List<PrepDoseLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}
