package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

internal class CocLogsCollector(
    private val downstream: FlowCollector<List<CocPillLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.COC_LOGS]
            ?.let { raw ->
                runCatching {
                    // Decoding and sorting rerun on each snapshot, and no result is cached between
                    // emissions.
                    store.json.decodeFromString(ListSerializer(CocPillLog.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(TrackerStore.CocLogsDescendingComparator)
        // Suspends until downstream accepts, so a slow collector delays handling of the next
        // snapshot.
        downstream.emit(list)
    }
}
