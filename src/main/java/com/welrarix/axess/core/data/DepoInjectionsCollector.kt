package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

internal class DepoInjectionsCollector(
    private val downstream: FlowCollector<List<DepoInjection>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.DEPO_INJECTIONS]
            ?.let { raw ->
                runCatching {
                    // A type or field mismatch also throws here and falls back to an empty list.
                    store.json.decodeFromString(ListSerializer(DepoInjection.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(TrackerStore.depoInjectionsDescendingComparator)
        // The sort is stable, so entries the comparator ties keep their stored order.
        downstream.emit(list)
    }
}
