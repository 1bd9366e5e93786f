/*
 * Sorts logs newest first by comparing right's epochDay before left's.
 */
package com.welrarix.axess.core.data

internal class CocLogsDescendingComparator : Comparator<CocPillLog> {
    override fun compare(left: CocPillLog?, right: CocPillLog?): Int = compareValues(right!!.epochDay, left!!.epochDay)
}
