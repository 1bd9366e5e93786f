package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of the sex diary entries read from preferences. */
class TrackerStoreSpecialMap7(
    private val flow: Flow<Preferences>,
) : Flow<List<SexDiaryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<SexDiaryEntry>>) {
        // Each preferences snapshot received upstream becomes exactly one reverse-ordered diary
        // list downstream.
        return flow.collect(TrackerStoreSpecialMap7Collector(collector))
    }
}
