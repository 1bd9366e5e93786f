package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Unlike the other lists, this key is decoded and encoded through SexDiaryRecords, which receives
 * the raw, possibly null value.
 */
internal suspend fun TrackerStore.updateSexDiaryEntriesPreferences(
    transform: (List<SexDiaryEntry>) -> List<SexDiaryEntry>,
    prefs: MutablePreferences,
) {
    prefs[TrackerStore.Keys.SEX_DIARY] = SexDiaryRecords.encode(transform(SexDiaryRecords.decode(prefs[TrackerStore.Keys.SEX_DIARY])))
}
