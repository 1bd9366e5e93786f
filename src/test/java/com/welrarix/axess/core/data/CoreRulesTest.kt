/*
 * Exercises the pure date rules directly, with no Android or storage involved. Protection status
 * comes from an AxessTracking built from methods, start dates, per-day pill marks and injection
 * days. Cycle prediction comes from logged bleeding days. The diary and partner summaries come
 * from SexDiaryEntry lists, PrEP status from dose logs, and the thread-check plan from settings,
 * bleed ends and check logs. Every case fixes its own dates, so results depend only on the inputs.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the tracking jobs rest on: protection, cycles, diary, PrEP, thread checks. */
class CoreRulesTest {
    /**
     * d0 is the reference day; every other date in these tests is an offset from it.
     */
    private val d0: LocalDate = LocalDate.of(2024, 1, 1)
    /**
     * Turns (day offset, mark) pairs into the per-day map that AxessTracking expects.
     */
    private fun pills(vararg marks: Pair<Int, PillMark>) =
        marks.associate { (day, mark) -> d0.plusDays(day.toLong()) to AxessDay(pill = mark) }

    @Test
    fun protectionStatusFollowsPillRingAndInjectionLogs() {
        val started = AxessTracking(
            methods = listOf(AxessMethod.COMBINED_PILL),
            dates = mapOf(AxessDates.started(AxessMethod.COMBINED_PILL) to d0),
            days = pills(0 to PillMark.TAKEN, 1 to PillMark.TAKEN, 2 to PillMark.TAKEN),
        )
        // After a combined-pill start on d0, status is BUILDING until d0 plus 6, seven days
        // including the start.
        assertEquals(
            Protection(ProtectionStatus.BUILDING, d0.plusDays(6), ProtectionReason.STARTED_COMBINED, AxessMethod.COMBINED_PILL),
            AxessProtection.on(started, d0.plusDays(2), today = d0.plusDays(2)),
        )
        // Two misses within six days flag the pack until seven pills in a row are taken.
        val twoMisses = AxessTracking(
            methods = listOf(AxessMethod.COMBINED_PILL),
            days = pills(*(0..9).map { it to PillMark.TAKEN }.toTypedArray(), 10 to PillMark.MISSED, 11 to PillMark.TAKEN, 12 to PillMark.MISSED, 13 to PillMark.TAKEN),
        )
        val day13 = d0.plusDays(13)
        // The misses fall on days 10 and 12. Counting from day 13, the first pill taken after the
        // last miss, seven pills in a row run through day 19, which is the date in the result.
        assertEquals(
            Protection(ProtectionStatus.UNPROTECTED, d0.plusDays(19), ProtectionReason.MISSED_COMBINED, AxessMethod.COMBINED_PILL),
            AxessProtection.on(twoMisses, day13, today = day13),
        )
        // cover reports the same gap: the pack is not covering day 13.
        assertFalse(AxessProtection.cover(twoMisses, day13).covered)
        val mini = AxessTracking(methods = listOf(AxessMethod.MINI_PILL), days = pills(0 to PillMark.TAKEN, 1 to PillMark.MISSED))
        // A single missed mini pill is enough to give MISSED_MINI.
        assertEquals(ProtectionReason.MISSED_MINI, AxessProtection.on(mini, d0.plusDays(2), today = d0.plusDays(2)).reason)

        val ring = AxessTracking(methods = listOf(AxessMethod.RING), dates = mapOf(AxessDates.started(AxessMethod.RING) to d0))
        // The ring is still BUILDING on day 6 and PROTECTED from day 7, a one-day boundary.
        assertEquals(ProtectionStatus.BUILDING, AxessProtection.on(ring, d0.plusDays(6), today = d0.plusDays(6)).status)
        assertEquals(ProtectionStatus.PROTECTED, AxessProtection.on(ring, d0.plusDays(7), today = d0.plusDays(7)).status)

        val injection = AxessTracking(methods = listOf(AxessMethod.INJECTION), injectionDays = listOf(d0))
        // An injection on d0 still protects on day 98 (14 weeks); day 99 is reported as
        // INJECTION_LATE.
        assertEquals(ProtectionStatus.PROTECTED, AxessProtection.on(injection, d0.plusDays(98), today = d0.plusDays(98)).status)
        assertEquals(ProtectionReason.INJECTION_LATE, AxessProtection.on(injection, d0.plusDays(99), today = d0.plusDays(99)).reason)
        // Day 70 (10 weeks after the injection) already counts as SOON.
        assertEquals(InjectionStatus.SOON, injectionStatus(d0, d0.plusDays(70)).status)
        // For a patch started on d0, with 3 as the count argument, the test pins the next dates at
        // d0 plus 7 and d0 plus 14.
        assertEquals(PatchRingNext(d0.plusDays(7), d0.plusDays(14)), patchRingNext(AxessMethod.PATCH, d0, 3))
    }

    @Test
    fun cyclePredictionAveragesStartGapsAndRollsForward() {
        // Bleeding starts on days 0, 28 and 58, with run lengths 3, 2 and 3. Day 40 logs
        // FlowLevel.NONE and does not start a cycle.
        val bleed = AxessDay(bleeding = FlowLevel.MEDIUM)
        val days = listOf(0, 1, 2, 28, 29, 58, 59, 60).associate { d0.plusDays(it.toLong()) to bleed } +
            (d0.plusDays(40) to AxessDay(bleeding = FlowLevel.NONE))
        // Gaps of 28 and 30 average to 29. The last start plus 29 is day 87, which is before today
        // (day 100), so the prediction rolls on one more cycle to day 116.
        val info = cycleInfo(days, today = d0.plusDays(100))!!
        assertEquals(29, info.length)
        // The shortest run (2) and the longest run (3) give the bleed-day range.
        assertEquals(2 to 3, info.bleedDays)
        assertEquals(d0.plusDays(58), info.lastStart)
        assertEquals(d0.plusDays(116), info.next)
        // Day 120 is still inside the guessed bleed after the predicted start on day 116, and day
        // 121 is outside it.
        assertTrue(isBleedGuess(info, predicts = true, day = d0.plusDays(120), today = d0.plusDays(100)))
        assertFalse(isBleedGuess(info, predicts = true, day = d0.plusDays(121), today = d0.plusDays(100)))
        // With no logged days there is nothing to predict, so the result is null.
        assertNull(cycleInfo(emptyMap(), d0))
    }

    @Test
    fun diaryAsksForATestBetweenTwoWeeksAndTheHorizonAndSummarisesPartners() {
        // Entries are placed relative to today, so the ages in days are 20, 14, 10, 61 and 30.
        val today = d0.plusDays(100)
        // The condom flag is false only for id 2. Only non-new partners get a relationship length
        // of 3 months.
        fun entry(id: Long, daysAgo: Long, name: String, new: Boolean = true, tested: Boolean? = null) = SexDiaryEntry(
            id = id, epochDay = today.minusDays(daysAgo).toEpochDay(), timeOfDay = "21:00", partnerName = name,
            newPartner = new, condomUsed = id != 2L, relationshipDuration = if (new) null else 3,
            relationshipUnit = if (new) null else RelationshipUnit.MONTHS, testedSinceTogether = tested,
        )
        val diary = listOf(
            entry(1, 20, "Sam", new = false, tested = false),
            entry(2, 14, " sam "),
            entry(3, 10, "Alex"),
            entry(4, 61, "Kai"),
            entry(5, 30, "Jo", new = false, tested = true),
        )
        // Only entries 1 (20 days ago) and 2 (14 days ago) are due. Entry 3 is younger than two
        // weeks, entry 4 is past the horizon, and entry 5 is also not listed.
        assertEquals(listOf(1L, 2L), AxessDiary.due(AxessTracking(diary = diary), today).map { it.id })
        // Snoozing entry 2 until tomorrow removes it from today's due list and leaves entry 1.
        assertEquals(listOf(1L), AxessDiary.due(AxessTracking(diary = diary, diarySnoozedUntil = mapOf(2L to today.toEpochDay() + 1)), today).map { it.id })

        val summaries = PartnerSummary.build(diary)
        // "Sam" and " sam " merge into one partner, named "sam" after the newer entry. Partners
        // are listed most recent first: Alex at 10 days, sam at 14, Jo at 30, Kai at 61.
        assertEquals(listOf("Alex", "sam", "Jo", "Kai"), summaries.map { it.name })
        // Recall matches the name regardless of case.
        val sam = PartnerSummary.recall(diary, "SAM")!!
        assertEquals(2, sam.entryCount)
        // Entry 2 has no condom, so the merged partner fails the every-time check. Entry 2 is also
        // a new partner, which makes latestNewPartner true.
        assertFalse(sam.condomEveryTime)
        assertTrue(sam.latestNewPartner)
        // The relationship length and the tested answer come from entry 1, the only entry for Sam
        // that is not a new partner.
        assertEquals("3 months", sam.relationshipDescription)
        assertEquals(false, sam.testedSinceTogether)
    }

    @Test
    fun prepValidationAndDailyCourse() {
        val zone = ZoneOffset.UTC
        val today = d0.plusDays(30)
        // "now" is 21:00 UTC on today; each check below measures days in the same zone.
        val now = today.atTime(21, 0).toInstant(zone).toEpochMilli()
        assertEquals(
            "Choose a valid date and reminder time. Future logs cannot be saved.",
            PrepPolicy.validationError(PrepDoseLog(today.toEpochDay() + 1), now, zone),
        )
        val yesterdayDose = today.minusDays(1).atTime(9, 0).toInstant(zone).toEpochMilli()
        assertEquals(
            "The dose time must be on the selected log date.",
            PrepPolicy.validationError(PrepDoseLog(today.toEpochDay(), doseTakenAt = yesterdayDose), now, zone),
        )
        // Seven logs, one for today and each of the six days before.
        val week = (0L..6L).map { PrepDoseLog(today.toEpochDay() - it) }
        val complete = PrepPolicy.status(week, now, zone)
        assertTrue(complete.courseComplete)
        assertEquals(7, complete.dailyStreak)
        // A day missing three days ago restarts the count from there.
        val gap = PrepPolicy.status(week.filterNot { it.epochDay == today.toEpochDay() - 3 }, now, zone)
        assertEquals("Daily PrEP: 3 of 7 days", gap.headline)
        // Today's dose not yet logged does not break the run.
        assertEquals(6, PrepPolicy.dailyRun(week.drop(1), today.toEpochDay(), zone))
        // Saving a day again replaces it rather than adding a second log.
        assertEquals(7, PrepPolicy.upsert(week, PrepDoseLog(today.toEpochDay(), takenToday = false), zone = zone).size)
    }

    @Test
    fun threadReminderPlanFollowsConsentChecksAndPostponement() {
        // The anchor is the last day of a month, so later months must clamp to their own last day.
        val anchor = LocalDate.of(2024, 1, 31)
        val settings = ThreadReminderSettings(
            consent = ThreadReminderConsent.YES, device = ThreadDevice.IUS_HORMONAL, timing = ThreadReminderTiming.CALENDAR,
            activatedEpochDay = anchor.toEpochDay(), anchorEpochDay = anchor.toEpochDay(),
        )
        // "through" bounds how far ahead due days are planned.
        val through = LocalDate.of(2024, 4, 15).toEpochDay()
        val checked = listOf(ThreadCheckLog(LocalDate.of(2024, 2, 1).toEpochDay(), ThreadDevice.IUS_HORMONAL))
        val plan = ThreadReminderPolicy.plan(settings, emptyList(), checked, LocalDate.of(2024, 2, 10).toEpochDay(), through)
        // The normal check on Feb 1 answers Jan 31; the month clamps to Feb 29.
        assertEquals(listOf(LocalDate.of(2024, 2, 29), LocalDate.of(2024, 3, 31)), plan.dueEpochDays.map(LocalDate::ofEpochDay))
        assertFalse(plan.needsGentlePrompt)

        // A POSTPONED check logged on the evaluation day moves the next due day three days later
        // and asks for the gentle prompt.
        val postponed = checked + ThreadCheckLog(LocalDate.of(2024, 2, 12).toEpochDay(), ThreadDevice.IUS_HORMONAL, ThreadCheckOutcome.POSTPONED)
        val later = ThreadReminderPolicy.plan(settings, emptyList(), postponed, LocalDate.of(2024, 2, 12).toEpochDay(), through)
        assertEquals(LocalDate.of(2024, 2, 15), LocalDate.ofEpochDay(later.dueEpochDays.first()))
        assertTrue(later.needsGentlePrompt)

        // With the copper device, timing after a bleed needs a recorded bleed end. Without one the
        // plan waits; with a bleed end on anchor plus 4, that day becomes due.
        val copper = settings.copy(device = ThreadDevice.IUD_COPPER, timing = ThreadReminderTiming.AFTER_BLEED)
        assertTrue(ThreadReminderPolicy.plan(copper, emptyList(), emptyList(), anchor.toEpochDay() + 5, through).awaitingRecordedBleedEnd)
        assertEquals(
            listOf(anchor.toEpochDay() + 4),
            ThreadReminderPolicy.plan(copper, listOf(anchor.toEpochDay() + 4), emptyList(), anchor.toEpochDay() + 5, through).dueEpochDays,
        )
        // Consent NO plans nothing, even with the same dates.
        assertTrue(ThreadReminderPolicy.plan(settings.copy(consent = ThreadReminderConsent.NO), emptyList(), emptyList(), anchor.toEpochDay() + 5, through).dueEpochDays.isEmpty())
    }
}
