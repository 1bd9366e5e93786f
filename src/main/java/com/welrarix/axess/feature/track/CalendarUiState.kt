/*
 * Holds the calendar view state as an immutable value, and each change returns a copy. The chosen
 * categories are limited to those the preference policy allows, unless showsAllTrackers is set;
 * showAllCategories sets that flag and selects every category.
 */
package com.welrarix.axess.feature.track

import java.time.LocalDate

data class CalendarUiState(
    val anchor: LocalDate = LocalDate.now(),
    val selectedDate: LocalDate = anchor,
    val mode: CalendarViewMode = CalendarViewMode.WEEK,
    val categories: Set<CalendarCategory> = CalendarCategory.entries.toSet(),
    val showsAllTrackers: Boolean = false,
    val showsFilters: Boolean = false
) {
    fun availableCategories(policy: CalendarPreferencePolicy): Set<CalendarCategory> =
        if (showsAllTrackers) CalendarCategory.entries.toSet() else policy.categories

    /**
     * Chosen categories outside the available set are kept but hidden, so they reappear if the
     * policy later allows them.
     */
    fun visibleCategories(policy: CalendarPreferencePolicy): Set<CalendarCategory> =
        categories.intersect(availableCategories(policy))

    fun showAllCategories(): CalendarUiState =
        copy(categories = CalendarCategory.entries.toSet(), showsAllTrackers = true)

    fun select(date: LocalDate): CalendarUiState = copy(anchor = date, selectedDate = date)

    /**
     * Steps the anchor by amount units of the current mode, so -1 in WEEK mode moves back seven
     * days. The selected date then follows the new anchor.
     */
    fun move(amount: Long): CalendarUiState {
        val nextAnchor = when (mode) {
            CalendarViewMode.MONTH -> anchor.plusMonths(amount)
            CalendarViewMode.WEEK -> anchor.plusWeeks(amount)
            CalendarViewMode.DAY -> anchor.plusDays(amount)
            CalendarViewMode.YEAR -> anchor.plusYears(amount)
        }
        return select(nextAnchor)
    }
}
