package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updatePopLogsPreferences(
    transform: (List<PopPillLog>) -> List<PopPillLog>,
    prefs: MutablePreferences,
) {
    // The stored value is always replaced by the re-encoded transform result; unreadable text does
    // not survive the write.
    prefs[TrackerStore.Keys.POP_LOGS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.POP_LOGS]?.let { runCatching { json.decodeFromString<List<PopPillLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}
