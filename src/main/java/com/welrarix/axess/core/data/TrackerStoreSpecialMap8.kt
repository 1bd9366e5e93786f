package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of the contraception logs read from preferences. */
class TrackerStoreSpecialMap8(
    private val flow: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<DiaryContraceptionLogs> {
    override suspend fun collect(collector: FlowCollector<DiaryContraceptionLogs>) {
        // Each preferences snapshot is routed through a collector that rebuilds all four
        // contraception lists.
        return flow.collect(TrackerStoreSpecialMap8Collector(collector, store))
    }
}
