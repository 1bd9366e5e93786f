/*
 * One saved tracker day and its use. By default the course has no break days and a 21-day active
 * minimum.
 */
package com.welrarix.axess.core.data

data class TrackerHistoryDay(
    val day: Long,
    val use: TrackerDayUse,
    val course: String = "",
    val breakDays: Int = 0,
    val minimumActiveDays: Int = 21,
    val latestDoseTime: Long? = null
)
