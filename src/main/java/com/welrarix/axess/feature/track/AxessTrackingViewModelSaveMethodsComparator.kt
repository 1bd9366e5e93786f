package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.AxessMethod

class AxessTrackingViewModelSaveMethodsComparator() : Comparator<AxessMethod> {
    /**
     * Sorts by enum declaration order, not by name.
     */
    override fun compare(a: AxessMethod, b: AxessMethod): Int = compareValues(a.ordinal, b.ordinal)
}
