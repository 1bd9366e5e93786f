package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of the PrEP dose logs read from preferences. */
class TrackerStoreSpecialMap6(
    private val flow: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<PrepDoseLog>> {
    override suspend fun collect(collector: FlowCollector<List<PrepDoseLog>>) {
        // Each collection starts its own upstream collection and emits one sorted list per
        // preferences snapshot.
        return flow.collect(TrackerStoreSpecialMap6Collector(collector, store))
    }
}
