/*
 * Computes the epoch days on which a thread check is due for one device. Candidates come from
 * recorded bleed ends or a monthly schedule and exclude days up to the last NORMAL or DIFFERENT
 * check. A trailing POSTPONED or MISSED check then adjusts them, and past-due days collapse into
 * one.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate
import java.time.YearMonth

object ThreadReminderPolicy {
    fun plan(
        settings: ThreadReminderSettings,
        recordedBleedEndDays: List<Long>,
        logs: List<ThreadCheckLog>,
        todayEpochDay: Long,
        throughEpochDay: Long,
    ): ThreadReminderPlan {
        val activated = settings.activatedEpochDay
        // Any failed condition returns an empty plan with both flags false.
        if (settings.consent != ThreadReminderConsent.YES || activated == null || activated > todayEpochDay || throughEpochDay < todayEpochDay) {
            return ThreadReminderPlan(emptyList(), false, false)
        }
        // sortedBy is stable, so same-day events keep their log order for lastOrNull below.
        val relevant = logs.sortedBy { it.epochDay }
            .filter { it.epochDay in activated..todayEpochDay }
            .flatMap { log -> log.events.filter { it.device == settings.device }.map { log.epochDay to it.outcome } }
        val lastGoodEpoch = relevant.lastOrNull { it.second == ThreadCheckOutcome.NORMAL || it.second == ThreadCheckOutcome.DIFFERENT }?.first
        val candidates = mutableListOf<Long>()
        val afterBleedMode = settings.device == ThreadDevice.IUD_COPPER && settings.timing == ThreadReminderTiming.AFTER_BLEED
        if (afterBleedMode) {
            candidates += recordedBleedEndDays.filter { it in activated..todayEpochDay && (lastGoodEpoch == null || it > lastGoodEpoch) }
        } else {
            settings.anchorEpochDay?.let { anchorEpoch ->
                val anchor = LocalDate.ofEpochDay(anchorEpoch)
                val baseMonth = YearMonth.from(anchor)
                // Non-copper intervals clamp to 1..12, so 0 becomes 1 and 18 becomes 12.
                val step = if (settings.device == ThreadDevice.IUD_COPPER) 1 else settings.intervalMonths.coerceIn(1, 12)
                var offset = 0L
                while (true) {
                    val month = baseMonth.plusMonths(offset)
                    // Uses the anchor's own day each month, so anchor Jan 31 gives Feb 28 or 29,
                    // then Mar 31.
                    val day = anchor.dayOfMonth.coerceAtMost(month.lengthOfMonth())
                    val scheduled = month.atDay(day).toEpochDay()
                    if (scheduled > throughEpochDay) break
                    if (scheduled >= activated && (lastGoodEpoch == null || scheduled > lastGoodEpoch)) candidates += scheduled
                    offset += step
                }
            }
        }
        val lastLog = relevant.lastOrNull()
        if (lastLog != null) {
            if (lastLog.second == ThreadCheckOutcome.POSTPONED) {
                // Postponed on day 100 drops candidates up to 103 and adds 103.
                val postponed = lastLog.first + 3
                candidates.removeAll { it <= postponed }
                candidates += postponed
            } else if (lastLog.second == ThreadCheckOutcome.MISSED && candidates.none { it <= lastLog.first }) {
                candidates += lastLog.first
            }
        }
        val triggers = candidates.filter { it <= throughEpochDay }.distinct().sorted()
        val overdueEpoch = triggers.firstOrNull { it <= todayEpochDay }
        // Past-due days collapse into the earliest one, and future days follow.
        val concreteTriggers = listOfNotNull(overdueEpoch) + triggers.filter { it > todayEpochDay }
        // MISSED or POSTPONED as the latest event prompts even without a past-due day.
        val hasOverdue = overdueEpoch != null || (lastLog?.second == ThreadCheckOutcome.MISSED || lastLog?.second == ThreadCheckOutcome.POSTPONED)
        return ThreadReminderPlan(
            dueEpochDays = concreteTriggers,
            needsGentlePrompt = hasOverdue,
            awaitingRecordedBleedEnd = afterBleedMode && concreteTriggers.isEmpty(),
        )
    }
}
