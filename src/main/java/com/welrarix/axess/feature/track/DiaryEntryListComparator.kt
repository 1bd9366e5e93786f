package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.SexDiaryEntry

// Orders diary entry groups by the epoch day of their first entry, newest first.
internal class DiaryEntryListComparator : Comparator<List<SexDiaryEntry>> {
    override fun compare(
        left: List<SexDiaryEntry>,
        right: List<SexDiaryEntry>
    ): Int {
        // The arguments are swapped to sort newest first. An empty group throws
        // NoSuchElementException.
        return compareValues(
            right.first().epochDay,
            left.first().epochDay
        )
    }
}
