package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CycleLogsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<CycleDayLog>> {
    /**
     * Each collect builds a new collector, so every subscriber decodes the source separately.
     */
    override suspend fun collect(collector: FlowCollector<List<CycleDayLog>>) =
        source.collect(CycleLogsCollector(collector, store))
}
