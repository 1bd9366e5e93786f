package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the sex diary entries in reverse chronological order. */
class TrackerStoreSpecialMap7Collector(
    private val collector: FlowCollector<List<SexDiaryEntry>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val decoded = SexDiaryRecords.decode(value[TrackerStore.Keys.SEX_DIARY])
        // Reversing chronologicalOrder puts the latest diary entry first, so the newest entries
        // lead the list.
        collector.emit(decoded.sortedWith(SexDiaryEntry.chronologicalOrder.reversed()))
    }
}
