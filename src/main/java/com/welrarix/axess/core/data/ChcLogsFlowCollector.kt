package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

class ChcLogsFlowCollector(
    private val collector: FlowCollector<List<CHCLog>>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.CHC_LOGS]
        // A missing key and undecodable JSON both emit an empty list.
        val decoded = raw?.let {
            runCatching {
                store.json.decodeFromString(ListSerializer(CHCLog.serializer()), it)
            }.getOrElse { emptyList<CHCLog>() }
        } ?: emptyList()
        // Newest day comes first; the stable sort keeps stored order for equal days.
        collector.emit(decoded.sortedByDescending { it.epochDay })
    }
}
