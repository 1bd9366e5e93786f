package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer

internal class UpdateChcLogsEdit(
    private val store: TrackerStore,
    private val transform: (List<CHCLog>) -> List<CHCLog>
) {
    /**
     * Read, transform and write happen within one edit, so the stored list is replaced as a whole.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // A missing or undecodable list reaches the transform as empty, and its result then
        // overwrites the unreadable value.
        val current = preferences[TrackerStore.Keys.CHC_LOGS]?.let {
            runCatching {
                store.json.decodeFromString(ListSerializer(CHCLog.serializer()), it)
            }.getOrDefault(emptyList())
        }.orEmpty()
        preferences[TrackerStore.Keys.CHC_LOGS] = store.json.encodeToString(
            ListSerializer(CHCLog.serializer()),
            transform(current)
        )
    }
}
