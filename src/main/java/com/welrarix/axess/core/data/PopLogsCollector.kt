package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

internal class PopLogsCollector(
    private val downstream: FlowCollector<List<PopPillLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.POP_LOGS]
            ?.let { raw ->
                runCatching {
                    // An absent key skips decoding, and only a present value reaches runCatching.
                    store.json.decodeFromString(ListSerializer(PopPillLog.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(TrackerStore.PopLogsDescendingComparator)
        // A fresh list is emitted per snapshot, so equal lists may arrive repeatedly.
        downstream.emit(list)
    }
}
