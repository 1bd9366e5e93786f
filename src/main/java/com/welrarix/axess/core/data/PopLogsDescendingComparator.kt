/*
 * Sorts logs newest first; equal epochDay values compare as zero.
 */
package com.welrarix.axess.core.data

internal class PopLogsDescendingComparator : Comparator<PopPillLog> {
    override fun compare(left: PopPillLog?, right: PopPillLog?): Int = compareValues(right!!.epochDay, left!!.epochDay)
}
