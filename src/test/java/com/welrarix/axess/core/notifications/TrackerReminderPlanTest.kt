/*
 * Checks TrackerReminderPlan without Android, in UTC from a fixed day. candidates turns a
 * TrackerReminderSnapshot into every timed alarm. next chooses, per slot, the one to arm, given
 * the keys already handled and the current time. changeBy and patchRing build the snapshot's date
 * maps from profile data.
 */
package com.welrarix.axess.core.notifications

import com.welrarix.axess.core.data.AxessProfileData
import com.welrarix.axess.core.data.DepoInjection
import com.welrarix.axess.core.data.DiaryContraceptionLogs
import com.welrarix.axess.core.data.ThreadReminderSettings
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackerReminderPlanTest {
    private val zone = ZoneOffset.UTC
    private val today = LocalDate.of(2024, 3, 1)
    private val now = today.atTime(9, 0).toInstant(zone).toEpochMilli()
    /**
     * Reminders fire at 20:00 on their day, so at(n) is the trigger time n days ahead.
     */
    private fun at(daysAhead: Long) = today.plusDays(daysAhead).atTime(20, 0).toInstant(zone).toEpochMilli()
    /**
     * Reads the epoch day from the end of each alarm key and returns it as days after today.
     */
    private fun days(alarms: List<TrackerAlarm>) = alarms.map { it.key.substringAfterLast('.').toLong() - today.toEpochDay() }

    @Test
    fun depoMilestonesArmOnePerSlotInTurnAndFollowTheFrequency() {
        val snapshot = TrackerReminderSnapshot(
            contraception = DiaryContraceptionLogs(depo = listOf(DepoInjection(today.toEpochDay()))),
            chosen = setOf("injection"),
        )
        val all = TrackerReminderPlan.candidates(snapshot, ThreadReminderSettings(), now, zone)
        // With normal frequency, the depot milestones fall 63, 70, 84, 91, 98 and 99 days after
        // the injection, and all of them use the DEPO slot.
        assertEquals(listOf(63L, 70, 84, 91, 98, 99), days(all).take(6))
        assertTrue(all.all { it.slot == Reminder.DEPO.id })

        // Nothing has been handled yet, so the earliest milestone is the one armed.
        val first = TrackerReminderPlan.next(all, emptySet(), now).single()
        assertEquals(at(63), first.at)
        assertEquals(at(70), TrackerReminderPlan.next(all, setOf(first.key), now).single().at)
        // A due alarm not yet delivered is still the one armed; once handled the next future one follows.
        assertEquals(first, TrackerReminderPlan.next(all, emptySet(), at(65)).single())
        assertEquals(at(70), TrackerReminderPlan.next(all, setOf(first.key), at(65)).single().at)

        // GENTLE frequency gives a sparser list, 70, 84, 98 and 99, then 102 and 106.
        val gentle = TrackerReminderPlan.candidates(snapshot, ThreadReminderSettings(), now, zone) { ReminderFrequency.GENTLE }
        assertEquals(listOf(70L, 84, 98, 99, 102, 106), days(gentle).take(6))
        // Depot alarms need "injection" among the chosen methods; choosing only the ring gives
        // none.
        assertTrue(TrackerReminderPlan.candidates(snapshot.copy(chosen = setOf("ring")), ThreadReminderSettings(), now, zone).isEmpty())
    }

    @Test
    fun changeByAndRingDatesFromTheProfilePlanTheirReminders() {
        val profile = AxessProfileData(
            methods = listOf("implant", "ring"),
            dates = mapOf("implant-change" to today.plusDays(40).toEpochDay(), "ring" to today.toEpochDay(), "hormonal-coil-change" to 0L),
        )
        val snapshot = TrackerReminderSnapshot(
            changeBy = TrackerReminderPlan.changeBy(profile),
            patchRing = TrackerReminderPlan.patchRing(profile),
            chosen = profile.methods!!.toSet(),
        )
        assertEquals(setOf(Reminder.IMPLANT_CHANGE), snapshot.changeBy.keys)
        val alarms = TrackerReminderPlan.candidates(snapshot, ThreadReminderSettings(), now, zone)
        // With the implant due in 40 days, reminders fall 28 days before (day 12), 7 days before
        // (day 33), and on the day itself.
        assertEquals(listOf(12L, 33, 40), days(alarms.filter { it.reminderId == Reminder.IMPLANT_CHANGE.id }))
        val ring = alarms.filter { it.reminderId == Reminder.RING.id }
        // A ring put in today gives "take out" at day 21, then "put a new one in" at days 28 and
        // 29.
        assertEquals(listOf(21L, 28, 29), days(ring))
        assertEquals(listOf("Time to take your ring out", "Time to put a new ring in", "Time to put a new ring in"), ring.map { it.body })
    }
}
