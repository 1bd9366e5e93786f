/*
 * Orders day logs newest first; a null argument throws NullPointerException.
 */
package com.welrarix.axess.core.data

internal class CycleLogsDescendingComparator : Comparator<CycleDayLog> {
    override fun compare(left: CycleDayLog?, right: CycleDayLog?): Int = compareValues(right!!.epochDay, left!!.epochDay)
}
