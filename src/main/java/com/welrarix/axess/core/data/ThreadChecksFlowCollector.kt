package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

class ThreadChecksFlowCollector(
    private val collector: FlowCollector<List<ThreadCheckLog>>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.THREAD_CHECKS]
        val decoded = raw?.let {
            // Corrupt or incompatible JSON yields an empty list instead of failing the flow.
            runCatching {
                store.json.decodeFromString(
                    ListSerializer(ThreadCheckLog.serializer()),
                    it
                )
            }.getOrElse { emptyList() }
        } ?: emptyList()
        // Sorted on every emission, so subscribers always see newest entries first.
        val sorted = decoded.sortedWith(ThreadChecksDescendingComparator())
        collector.emit(sorted)
    }
}
