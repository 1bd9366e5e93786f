/*
 * Bundles a calendar tracker with an epoch day and an openExisting flag that defaults to false.
 */
package com.welrarix.axess.feature.track

data class CalendarHandoff(
    val tracker: CalendarTracker,
    val epochDay: Long,
    val openExisting: Boolean = false
)
