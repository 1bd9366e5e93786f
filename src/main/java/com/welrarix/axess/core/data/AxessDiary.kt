package com.welrarix.axess.core.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** When a diary entry's reminder is due. */
object AxessDiary {
    /**
     * The test date is the entry's day plus 14, e.g. an entry on epoch day 100 is due from day
     * 114.
     */
    private const val WINDOW_DAYS = 14
    /**
     * Combined with the 14-day window, an entry asks only from 14 to 60 days after its day, both
     * inclusive. A snooze ends on its until-day itself.
     */
    private const val HORIZON_DAYS = 60

    /** Two weeks after the entry's day. */
    fun testDate(entry: SexDiaryEntry): LocalDate =
        LocalDate.ofEpochDay(entry.epochDay).plusDays(WINDOW_DAYS.toLong())

    /** Whether the entry should ask anything at all. */
    fun reminds(entry: SexDiaryEntry): Boolean =
        entry.newPartner || entry.testedSinceTogether != true

    /**
     * Entries currently asking: not turned off or snoozed, past their test
     * date, no older than the horizon, and needing something.
     */
    fun due(t: AxessTracking, today: LocalDate): List<SexDiaryEntry> =
        t.diary.filter { entry ->
            entry.id !in t.diaryReminderOff &&
                t.diarySnoozedUntil[entry.id]?.let { it > today.toEpochDay() } != true &&
                !testDate(entry).isAfter(today) &&
                ChronoUnit.DAYS.between(LocalDate.ofEpochDay(entry.epochDay), today) <= HORIZON_DAYS &&
                reminds(entry)
        }
}
