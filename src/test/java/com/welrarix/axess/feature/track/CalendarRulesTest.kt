/*
 * Unit tests of the calendar's plain functions, needing no Android runtime. A shared event list is
 * built from one record of each kind: a cycle log, a combined pill log and a diary entry on one
 * day, plus a PrEP dose long before. That list drives the filter, overflow and edit-rule checks.
 * The remaining tests cover week and month grids per locale, month stepping in CalendarUiState and
 * tracker choice in CalendarPreferencePolicy.
 */
package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.CocPillLog
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.DiaryContraceptionLogs
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.SexDiaryEntry
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the calendar: events, filters, overflow, editing, grids, moves and tracker choice. */
class CalendarRulesTest {
    private val day = LocalDate.of(2026, 3, 4)
    /**
     * The events come back in category order period, pills, PrEP, diary, which the destructuring
     * in the edit test relies on.
     */
    private val events = buildAllCalendarEvents(
        cycle = listOf(CycleDayLog(day.toEpochDay(), pain = 3)),
        contraception = DiaryContraceptionLogs(coc = listOf(CocPillLog(day.toEpochDay()))),
        prep = listOf(PrepDoseLog(LocalDate.of(1999, 12, 31).toEpochDay())),
        diary = listOf(SexDiaryEntry(id = 7, epochDay = day.toEpochDay())),
        threads = emptyList(),
    )

    @Test
    fun filteringKeepsOnlyTheChosenCategoriesAndTheOverflowCountsPastTwo() {
        assertEquals(listOf(CalendarCategory.PERIOD, CalendarCategory.PILLS, CalendarCategory.PREP, CalendarCategory.DIARY), events.map { it.category })
        val shown = filterCalendarEvents(events, setOf(CalendarCategory.DIARY, CalendarCategory.PILLS))
        // Only pills and diary are kept, and the pill event's tracker is COC.
        assertEquals(listOf(CalendarTracker.COC, CalendarTracker.DIARY), shown.map { it.tracker })
        // calendarOverflow counts the events hidden past two shown: 1 and 2 give 0, 3 gives 1.
        assertEquals(listOf(0, 0, 1), listOf(1, 2, 3).map(::calendarOverflow))
    }

    @Test
    fun onlyPastEditableRecordsFromPrepsFirstDayOnCanBeEdited() {
        val (period, pill, prep, diary) = events
        // Period and pill records can be edited when today is their own day.
        assertTrue(calendarCanEdit(period, today = day) && calendarCanEdit(pill, today = day))
        // Seen from the day before, the period record lies in the future and is refused.
        assertFalse(calendarCanEdit(period, today = day.minusDays(1)))
        assertFalse(calendarCanEdit(diary, today = day))
        // The diary entry and the old PrEP dose are both refused on the same day.
        assertFalse(calendarCanEdit(prep, today = day))
    }

    @Test
    fun gridsStartOnTheLocalesFirstDayAndCoverWholeWeeks() {
        // US weeks start on Sunday. UK weeks start on Monday, two days before the Wednesday
        // fixture day.
        assertEquals(DayOfWeek.SUNDAY, calendarWeek(day, Locale.US).first().dayOfWeek)
        assertEquals(LocalDate.of(2026, 3, 2), calendarWeek(day, Locale.UK).first())
        val month = calendarMonth(day, Locale.UK)
        // The UK month grid runs from the Monday on or before the 1st to the Sunday on or after
        // the month's end, here six whole weeks of 42 days.
        assertEquals(LocalDate.of(2026, 2, 23) to LocalDate.of(2026, 4, 5), month.first() to month.last())
        assertEquals(0, month.size % 7)
    }

    @Test
    fun aMonthStepClampsTheDayAndFiltersStayWithinThePolicy() {
        val state = CalendarUiState(anchor = LocalDate.of(2024, 1, 31), mode = CalendarViewMode.MONTH)
        // Stepping a month view forward from 31 January of a leap year clamps to 29 February, the
        // last day that exists.
        assertEquals(LocalDate.of(2024, 2, 29), state.move(1).selectedDate)
        val pillsOnly = CalendarPreferencePolicy(setOf("COC"), configured = true)
        // With a policy configured for COC only, the default visible set is these four categories.
        assertEquals(setOf(CalendarCategory.PERIOD, CalendarCategory.PILLS, CalendarCategory.PREP, CalendarCategory.DIARY), state.visibleCategories(pillsOnly))
        // showAllCategories widens the set to every CalendarCategory entry, so the policy limits
        // only the default.
        assertEquals(CalendarCategory.entries.toSet(), state.showAllCategories().visibleCategories(pillsOnly))
    }

    @Test
    fun trackersFollowTheChosenMethodsTheirHistoryOrAnUnknownName() {
        val none = CalendarPreferencePolicy(emptySet(), configured = true, historicalTrackers = setOf(CalendarTracker.RING))
        // With no methods chosen the trackers are period, PrEP and diary, and RING follows because
        // it is in the history.
        assertEquals(listOf(CalendarTracker.PERIOD, CalendarTracker.PREP, CalendarTracker.DIARY, CalendarTracker.RING), none.trackers)
        // An unrecognised method name yields every tracker rather than none.
        assertEquals(CalendarTracker.entries, CalendarPreferencePolicy(setOf("SOMETHING"), configured = true).trackers)
        // The contraception segment with a null second argument picks DEPO.
        assertEquals(CalendarTracker.DEPO, calendarTrackerFor(Segment.CONTRACEPTION, null))
    }
}
