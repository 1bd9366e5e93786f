/*
 * Sorts thread check logs newest first, by descending epoch day.
 */
package com.welrarix.axess.core.data

class ThreadCheckLogComparator : Comparator<ThreadCheckLog> {
    /**
     * Swapped arguments reverse order; equal days compare as zero.
     */
    override fun compare(left: ThreadCheckLog, right: ThreadCheckLog): Int =
        compareValues(right.epochDay, left.epochDay)
}
