package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DepoInjectionsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<DepoInjection>> {
    /**
     * Cold: nothing is read until collect, and each call subscribes to the source again.
     */
    override suspend fun collect(collector: FlowCollector<List<DepoInjection>>) =
        source.collect(DepoInjectionsCollector(collector, store))
}
