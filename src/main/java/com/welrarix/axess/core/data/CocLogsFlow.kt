package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CocLogsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<CocPillLog>> {
    /**
     * Collectors share no decoding state, because each collect call wraps its own.
     */
    override suspend fun collect(collector: FlowCollector<List<CocPillLog>>) =
        source.collect(CocLogsCollector(collector, store))
}
