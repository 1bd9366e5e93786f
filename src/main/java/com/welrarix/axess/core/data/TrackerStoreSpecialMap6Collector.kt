package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

/** Maps stored preferences to the PrEP dose logs, sorted descending; unreadable data yields an empty list. */
class TrackerStoreSpecialMap6Collector(
    private val collector: FlowCollector<List<PrepDoseLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.PREP_LOGS]
        val decoded =
            if (raw == null) {
                null
            } else {
                // Any decode failure, such as malformed or mismatched JSON, yields an empty list
                // instead of ending the flow.
                runCatching {
                    val serializer = ListSerializer(PrepDoseLog.serializer())
                    store.json.decodeFromString(serializer, raw)
                }.getOrDefault(emptyList())
            }
        val logs = decoded ?: emptyList()
        // The list is re-sorted on every emission, highest doseDateIso first.
        collector.emit(logs.sortedByDescending { it.doseDateIso })
    }
}
