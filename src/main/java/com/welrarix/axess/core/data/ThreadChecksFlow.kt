package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reads and desc-sorts the thread-check history.
 */
class ThreadChecksFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<List<ThreadCheckLog>> {
    override suspend fun collect(collector: FlowCollector<List<ThreadCheckLog>>) {
        // Each collect call gets its own collector, so collectors share no state.
        upstream.collect(ThreadChecksFlowCollector(collector, store))
    }
}
