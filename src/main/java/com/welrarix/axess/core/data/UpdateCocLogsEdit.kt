package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer

internal class UpdateCocLogsEdit(
    private val store: TrackerStore,
    private val transform: (List<CocPillLog>) -> List<CocPillLog>
) {
    /**
     * Read, transform and write happen within one edit, so the stored list is replaced as a whole.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // A missing or undecodable list reaches the transform as empty, and its result then
        // overwrites the unreadable value.
        val current = preferences[TrackerStore.Keys.COC_LOGS]?.let {
            runCatching {
                store.json.decodeFromString(ListSerializer(CocPillLog.serializer()), it)
            }.getOrDefault(emptyList())
        }.orEmpty()
        preferences[TrackerStore.Keys.COC_LOGS] = store.json.encodeToString(
            ListSerializer(CocPillLog.serializer()),
            transform(current)
        )
    }
}
