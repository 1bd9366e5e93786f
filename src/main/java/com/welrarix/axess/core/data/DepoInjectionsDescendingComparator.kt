/*
 * Orders injections by descending epochDay, so the latest injection comes first.
 */
package com.welrarix.axess.core.data

internal class DepoInjectionsDescendingComparator : Comparator<DepoInjection> {
    override fun compare(left: DepoInjection?, right: DepoInjection?): Int = compareValues(right!!.epochDay, left!!.epochDay)
}
