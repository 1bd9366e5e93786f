package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updateThreadChecksPreferences(
    transform: (List<ThreadCheckLog>) -> List<ThreadCheckLog>,
    prefs: MutablePreferences,
) {
    // Transform output replaces the key entirely, so a stored value that fails to decode is
    // overwritten, not kept.
    prefs[TrackerStore.Keys.THREAD_CHECKS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.THREAD_CHECKS]?.let { runCatching { json.decodeFromString<List<ThreadCheckLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}
