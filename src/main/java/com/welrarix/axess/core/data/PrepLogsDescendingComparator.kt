/*
 * Orders dose logs newest first by reversing epochDay in compareValues.
 */
package com.welrarix.axess.core.data

internal class PrepLogsDescendingComparator : Comparator<PrepDoseLog> {
    override fun compare(left: PrepDoseLog?, right: PrepDoseLog?): Int = compareValues(right!!.epochDay, left!!.epochDay)
}
