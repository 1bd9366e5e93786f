package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PopLogsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<PopPillLog>> {
    /**
     * The source is collected only while a downstream collector is active.
     */
    override suspend fun collect(collector: FlowCollector<List<PopPillLog>>) =
        source.collect(PopLogsCollector(collector, store))
}
