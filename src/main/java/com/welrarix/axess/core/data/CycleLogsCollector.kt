package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

internal class CycleLogsCollector(
    private val downstream: FlowCollector<List<CycleDayLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.CYCLE_LOGS]
            ?.let { raw ->
                runCatching {
                    // One bad entry fails the whole decode and discards every stored log, not just
                    // that entry.
                    store.json.decodeFromString(ListSerializer(CycleDayLog.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(TrackerStore.CycleLogsDescendingComparator)
        // Emits on every preferences snapshot, even when only other keys changed and the list is
        // equal.
        downstream.emit(list)
    }
}
