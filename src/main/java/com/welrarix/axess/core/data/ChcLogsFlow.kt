package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reads the CHC log list, decoding to [List<CHCLog>] and sorting by day descending.
 */
class ChcLogsFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<List<CHCLog>> {
    override suspend fun collect(collector: FlowCollector<List<CHCLog>>) {
        // Nothing is decoded until collected, then decoding runs once per upstream snapshot.
        upstream.collect(ChcLogsFlowCollector(collector, store))
    }
}
