/*
 * Lists the calendar view modes with their labels; displayOrder runs from day to year, which
 * differs from the declaration order.
 */
package com.welrarix.axess.feature.track

enum class CalendarViewMode(val label: String) {
    MONTH("Month"), WEEK("Week"), DAY("Day"), YEAR("Year");

    companion object {
        val displayOrder: List<CalendarViewMode> = listOf(DAY, WEEK, MONTH, YEAR)
    }
}
