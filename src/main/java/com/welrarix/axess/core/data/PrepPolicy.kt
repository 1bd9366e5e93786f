/*
 * Validates PrEP dose logs, merges new entries into a saved list, and derives an adherence status
 * and a reminder schedule from that list. upsert replaces the log for the candidate's day, and for
 * event-based logs that share a loading dose it stamps the earliest known sex time as firstSexAt.
 * status filters the logs through validationError, keeps one log per day, and passes them to the
 * daily or event evaluator according to the latest day's regimen. reminderPlan reuses status and
 * dailyRun to build timed items after a cutoff. Every day comparison converts epoch milliseconds
 * to a local date in the given zone, so callers should pass the same zone throughout.
 */
package com.welrarix.axess.core.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object PrepPolicy {
    const val LOADING_DOSE_IS_CORRECT = "Taking 2 pills at the start is the right first dose for event-based PrEP. It isn't a double dose."
    const val EVENT_ADVICE = "Take two tablets 2–24 hours before sex, then one tablet daily for seven days after the last sex."
    const val EVENT_NOT_FOR_EVERYONE = "Event-based PrEP isn't right for everyone. Check with your PrEP clinician before you use it."
    const val CAUTION = "This tracker follows the supplied PrEP guide; it cannot confirm individual protection. Follow your clinic's advice."
    const val SIDE_EFFECTS_URL = "https://www.nhs.uk/medicines/pre-exposure-prophylaxis-prep/side-effects-of-pre-exposure-prophylaxis-prep/"
    /**
     * Lower bounds used by validationError: EARLIEST_MILLIS applies to recorded instants, and
     * earliestDay applies to the log's own date.
     */
    const val EARLIEST_MILLIS = 946_684_800_000L
    val earliestDay = LocalDate.of(2000, 1, 1).toEpochDay()

    /**
     * The local date depends on the zone, so the same instant can land on different epoch days in
     * zones on either side of midnight.
     */
    private fun day(time: Long, zone: ZoneId) =
        Instant.ofEpochMilli(time).atZone(zone).toLocalDate()

    /**
     * Returns the first failing message, or null when the log passes. The checks run in order: the
     * log date and counters, then every recorded instant, then the dose time. For example, a log
     * dated tomorrow fails the first check before any time is examined.
     */
    fun validationError(log: PrepDoseLog, now: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
        val today = day(now, zone).toEpochDay()
        // A null reminderMinuteOfDay passes, because the let yields null and null == true is
        // false. 1439 is the last minute of a day.
        if (log.epochDay !in earliestDay..today || log.missedDosesLast7 !in 0..7 || log.reminderMinuteOfDay?.let { it !in 0..1439 } == true) {
            return "Choose a valid date and reminder time. Future logs cannot be saved."
        }
        // Missing times are skipped. Each present time must not be later than now, and must not
        // fall on a later day than the log, although an earlier day is allowed.
        listOfNotNull(log.doseTakenAt, log.loadingDoseAt, log.lastSexAt, log.firstSexAt, log.dailyStartedAt).forEach {
            if (it !in EARLIEST_MILLIS..now || day(it, zone).toEpochDay() > log.epochDay) {
                return "Actual dose and sex times must not be in the future or after the log date."
            }
        }
        // The dose time is held to the log's exact day. A loading dose or sex time may fall on an
        // earlier day.
        if (log.doseTakenAt != null && day(log.doseTakenAt, zone).toEpochDay() != log.epochDay) {
            return "The dose time must be on the selected log date."
        }
        return null
    }

    // The latest saved record wins when two entries point at the same day.
    private fun validRecords(logs: List<PrepDoseLog>, now: Long, zone: ZoneId) =
        logs.filter { validationError(it, now, zone) == null }
            .sortedByDescending { it.recordedAt ?: LocalDate.ofEpochDay(it.epochDay).atStartOfDay(zone).toInstant().toEpochMilli() }
            .distinctBy { it.epochDay }
            .sortedBy { it.epochDay }

    // Multiple encounters sharing a loading dose are one exposure for calculation:
    // the saved record gets the earliest recorded sex time of that loading dose as firstSexAt.
    fun upsert(
        logs: List<PrepDoseLog>,
        candidate: PrepDoseLog,
        correctingEncounter: Boolean = false,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<PrepDoseLog> {
        // This is the saved log for the candidate's day. It serves only as a reference for which
        // old last-sex time is being corrected.
        val replacingEncounter = logs.firstOrNull { it.epochDay == candidate.epochDay }
        // When correcting an encounter, every event day with the same loading dose
        // replaces the old last-sex time; days before the corrected time's day drop it.
        val base = if (correctingEncounter && replacingEncounter?.lastSexAt != null &&
            replacingEncounter.loadingDoseAt == candidate.loadingDoseAt &&
            candidate.loadingDoseAt != null &&
            replacingEncounter.regimen == PrepRegimen.EVENT_BASED
        ) {
            logs.map {
                if (it.regimen == PrepRegimen.EVENT_BASED && it.loadingDoseAt == candidate.loadingDoseAt) {
                    // Example: the old last sex is Tue 22:00 and the corrected time is Wed 01:00.
                    // A Tuesday log in the series then gets null, and a Wednesday log gets Wed
                    // 01:00.
                    val carriedLast = candidate.lastSexAt?.takeIf { sex ->
                        day(sex, zone).toEpochDay() <= it.epochDay
                    }
                    it.copy(
                        firstSexAt = if (it.firstSexAt == replacingEncounter.lastSexAt) carriedLast else it.firstSexAt,
                        lastSexAt = if (it.lastSexAt == replacingEncounter.lastSexAt) carriedLast else it.lastSexAt,
                    )
                } else it
            }
        } else logs
        // Only event logs on or before the candidate's day with the same loading dose feed the
        // first-sex time, so later days never pull it earlier.
        val sameWindow = base.filter {
            it.regimen == PrepRegimen.EVENT_BASED && it.loadingDoseAt == candidate.loadingDoseAt &&
                it.epochDay <= candidate.epochDay
        }
        // A candidate without a loading dose is saved with firstSexAt null. Example: a Monday log
        // holds sex at 20:00 and the candidate is a Wednesday log with lastSex 21:00 on the same
        // loading dose, so first becomes Mon 20:00.
        val first = candidate.loadingDoseAt?.let {
            val savedTimes = sameWindow.flatMap { saved -> listOfNotNull(saved.firstSexAt, saved.lastSexAt) }
            // During a correction, the candidate's own firstSexAt is left out so that the stale
            // value cannot win the minimum.
            val submittedTimes = listOfNotNull(candidate.lastSexAt, candidate.firstSexAt.takeUnless { correctingEncounter })
            (savedTimes + submittedTimes).minOrNull()
        }
        // The candidate is appended at the end rather than placed in date order. Readers re-sort
        // through validRecords.
        return base.filterNot { it.epochDay == candidate.epochDay } + candidate.copy(firstSexAt = first)
    }

    /**
     * With no valid log, a starter status is returned. Otherwise the regimen of the latest-dated
     * log picks the evaluator, and the evaluator still receives every valid record.
     */
    fun status(logs: List<PrepDoseLog>, now: Long, zone: ZoneId = ZoneId.systemDefault()): PrepStatus {
        val records = validRecords(logs, now, zone)
        val relevant = records.lastOrNull()
            ?: return PrepStatus(
                false, "Save your first PrEP log",
                listOf(
                    "Seven consecutive daily doses are needed when starting daily PrEP.",
                    CAUTION
                ),
                true
            )
        if (relevant.regimen == PrepRegimen.DAILY) return daily(records, now, zone)
        return event(records, now, zone)
    }

    /**
     * Restart anchor: the latest day of a daily log that reports misses, or the latest
     * dailyStartedAt day of any log. Only daily logs on or after that anchor count toward the
     * streak.
     */
    private fun daily(records: List<PrepDoseLog>, now: Long, zone: ZoneId): PrepStatus {
        val today = day(now, zone).toEpochDay()
        val restartDays = records
            .filter { it.regimen == PrepRegimen.DAILY && (it.missedDosesLast7 > 0 || it.manyDosesMissed == true) }
            .map { it.epochDay } +
            records.mapNotNull { it.dailyStartedAt }.map {
                day(it, zone).toEpochDay()
            }
        val active = restartDays.maxOrNull()
        val daily = records.filter { it.regimen == PrepRegimen.DAILY && (active == null || it.epochDay >= active) }
        fun taken(epochDay: Long) = daily.any { it.epochDay == epochDay && it.takenToday }
        // Counts back from today and stops at the first day not taken. If today is unrecorded the
        // count is 0, even when yesterday was taken.
        val consecutive = (0L..6L).takeWhile { taken(today - it) }.size
        val firstDaily = daily.firstOrNull()?.epochDay ?: today
        // Days before the first counted daily log are not gaps. Example: logs taken on today-2 and
        // today-1, with nothing today, leave only today in range as untaken, so dayGap = 1.
        val dayGap = (0L..6L).count {
            val epochDay = today - it
            epochDay >= firstDaily && !taken(epochDay)
        }
        val latest = daily.lastOrNull()
        val latestRecent = latest != null && today - latest.epochDay < 7
        // The most recent daily log reporting misses keeps influencing the result until seven
        // consecutive doses are saved.
        val staleTroubleLog = daily
            .lastOrNull { it.missedDosesLast7 > 0 || it.manyDosesMissed == true }
            ?.takeIf { consecutive < 7 }
        // The larger of the computed gap and the reported gaps wins, so a self-reported miss is
        // not hidden by complete records.
        val reportedGap = maxOf(
            dayGap,
            if (latestRecent) latest.missedDosesLast7 else 0,
            staleTroubleLog?.missedDosesLast7 ?: 0
        )
        // && binds tighter than ||. Either the recent latest log or the stale trouble log can flag
        // many missed doses.
        val manyReportedGap = latestRecent && latest.manyDosesMissed == true || staleTroubleLog?.manyDosesMissed == true
        val priorDailyProtection = consecutive == 7 && reportedGap == 0 && !manyReportedGap
        val complete = priorDailyProtection
        val reminders = buildList {
            add("Take one tablet every day. $consecutive of 7 consecutive daily doses saved.")
            // Only one warning is added, in priority order: many missed days, then a gap of more
            // than one day, then today's missing pill.
            when {
                manyReportedGap -> add("You reported many missed days. Please call or message the clinic.")
                reportedGap > 1 -> add("More than one day missed or unrecorded: you may not be protected. Please speak to the clinic.")
                !taken(today) -> add("Today's pill is not recorded as taken. If you missed it, take it now if you can.")
            }
            if (!priorDailyProtection) add("Keep taking daily PrEP and use condoms while building up or restarting. If sex has happened during a gap, contact the clinic.")
            add(CAUTION)
        }
        // Completion requires seven consecutive taken days ending today, with no computed or
        // reported gap.
        return PrepStatus(complete, if (complete) "7-day course complete — daily PrEP on track" else "Daily PrEP: $consecutive of 7 days", reminders, true, consecutive, courseComplete = complete)
    }

    /**
     * Counts consecutive taken daily days ending today, or ending yesterday when today is not yet
     * taken, capped at 60. Example: doses taken on today-1, today-2 and today-3 but not today give
     * 3.
     */
    fun dailyRun(logs: List<PrepDoseLog>, today: Long, zone: ZoneId = ZoneId.systemDefault()): Int {
        val restartDays = logs
            .filter { it.regimen == PrepRegimen.DAILY && (it.missedDosesLast7 > 0 || it.manyDosesMissed == true) }
            .map { it.epochDay } +
            logs.mapNotNull { it.dailyStartedAt }.map {
                day(it, zone).toEpochDay()
            }
        val active = restartDays.maxOrNull()
        val days = logs.filter { it.regimen == PrepRegimen.DAILY && it.takenToday && (active == null || it.epochDay >= active) }.map { it.epochDay }.toSet()
        // Starting from yesterday lets a run that is still open today count before today's dose is
        // logged.
        var day = if (today in days) today else today - 1
        var run = 0
        while (day in days && run < 60) {
            run++
            day -= 1
        }
        return run
    }

    private fun event(records: List<PrepDoseLog>, now: Long, zone: ZoneId): PrepStatus {
        val all = records.filter { it.regimen == PrepRegimen.EVENT_BASED }
        val latest = all.lastOrNull()
        // The latest event log's loading dose defines the series. Without one, no course can be
        // evaluated.
        val adherenceStart = latest?.loadingDoseAt ?: return PrepStatus(
            false, "Loading-dose time needed",
            listOf(
                "Record when you actually took the two-tablet loading dose. Old 24/48-hour checkboxes do not complete a course.",
                "If sex happened without the loading dose, contact the clinic.",
                CAUTION
            ),
            true
        )
        val series = all.filter { it.loadingDoseAt == adherenceStart }
        val times = series.flatMap { listOfNotNull(it.firstSexAt, it.lastSexAt) }
        val firstSex = times.minOrNull()
        val lastSex = series.mapNotNull { it.lastSexAt }.maxOrNull()
        val loadingAge = now - adherenceStart
        // 3_600_000 ms is one hour. Example: loading at 18:00 and first sex at 19:30 is 1.5 hours
        // apart, so earlyLoading is true. First sex more than 24 hours later sets lateLoading.
        val earlyLoading = firstSex != null && firstSex - adherenceStart < 2 * 3_600_000L
        val lateLoading = firstSex != null && firstSex - adherenceStart > 24 * 3_600_000L
        val reminders = mutableListOf(PrepPolicy.EVENT_ADVICE)
        if (earlyLoading) reminders += "Your first PrEP dose was taken too close to sex or after sex. Please speak to the clinic."
        if (lateLoading) reminders += "Sex was outside the recorded 2–24-hour loading window. Please speak to the clinic about cover."
        // Measured from now rather than from sex, so this warning also appears before any sex is
        // recorded.
        if (loadingAge < 2 * 3_600_000L) reminders += "The two-hour loading window has not elapsed. Do not assume you are protected."
        if (lastSex == null) {
            reminders += "Record the actual last-sex time to calculate the seven-day continuation course. Two hours elapsed is not course completion."
            reminders += CAUTION
            return PrepStatus(false, if (loadingAge < 2 * 3_600_000L) "Wait: two-hour loading window" else "Two hours elapsed — check your plan", reminders, true)
        }
        val lastSexDay = day(lastSex, zone).toEpochDay()
        // Adding seven calendar days in the zone keeps the wall-clock time across daylight-saving
        // changes.
        val seventhEnd = (Instant.ofEpochMilli(lastSex).atZone(zone).plusDays(7).toInstant().toEpochMilli())
        val today = day(now, zone).toEpochDay()
        // The seven calendar days after the last-sex day. Example: last sex on day 100 gives days
        // 101 to 107.
        val continuationDays = (1L..7L).map { lastSexDay + it }
        // A day counts as taken only through a taken log whose dose time is after the loading dose
        // and falls on that day. Validation ties that dose time to the log's own date.
        val taken = continuationDays.count { epochDay -> series.any { it.takenToday && it.doseTakenAt?.let { time -> time > adherenceStart && day(time, zone).toEpochDay() == epochDay } == true } }
        // Earlier days without a recorded dose count as missed; today and later
        // count only when a log marks that day as not taken.
        val missed = continuationDays.count { epochDay ->
            val recorded = series.any { it.takenToday && it.doseTakenAt?.let { time -> time > adherenceStart && day(time, zone).toEpochDay() == epochDay } == true }
            !recorded && (epochDay < today || series.any { it.epochDay == epochDay && !it.takenToday })
        }
        val loadingDay = day(adherenceStart, zone).toEpochDay()
        // Checks the days strictly after the loading day, up to yesterday or the last-sex day.
        // When that range is empty, priorGap is false.
        val priorGap = ((loadingDay + 1)..minOf(today - 1, lastSexDay)).any { epochDay ->
            series.none { it.takenToday && it.doseTakenAt?.let { time -> time > adherenceStart && day(time, zone).toEpochDay() == epochDay } == true }
        }
        // More than two missed days gets the stronger message. One or two missed days get the
        // softer one.
        if (missed > 2) reminders += "Several pills (more than two) missed or unrecorded after sex. Please talk to the clinic so we can help keep you safe."
        else if (missed > 0) reminders += "A pill is missed or unrecorded after sex. You might not be fully protected. Please contact the clinic."
        if (priorGap) reminders += "There is an earlier gap in this course. A later encounter does not remove the need for clinic advice."
        // All seven doses are not enough on their own: now must also have reached seven days after
        // the last sex.
        val complete = taken == 7 && now >= seventhEnd
        reminders += if (complete) "Seven daily continuation doses and the full seven days after the recorded last sex are complete. This is a historical course, not protection for new sex. Check a new PrEP plan with your clinic before a new exposure." else
            "$taken of 7 continuation doses saved. Keep going for the full seven days after your latest sex; later sex resets the end date."
        reminders += CAUTION
        // The inner if/else is the operand of +, so a complete course gets one of two suffixes
        // depending on whether any timing problem or miss was found.
        val status = if (complete) "Recorded course complete" + if (!earlyLoading && !lateLoading && !priorGap && missed == 0) " — not current cover" else " — contact the clinic" else "After sex: $taken of 7 doses"
        return PrepStatus(
            false,
            status,
            reminders,
            !complete,
            0,
            taken,
            complete,
            seventhEnd,
            continuationDays.mapIndexed { index, epochDay ->
                PrepContinuationDay(index + 1, epochDay, series.any { it.takenToday && it.doseTakenAt?.let { time -> time > adherenceStart && day(time, zone).toEpochDay() == epochDay } == true })
            }
        )
    }

    // Builds reminder items from the saved logs; only times after `after` are kept.
    fun reminderPlan(logs: List<PrepDoseLog>, now: Long, zone: ZoneId = ZoneId.systemDefault(), after: Long = now): List<PrepReminderPlanItem> {
        val records = validRecords(logs, now, zone)
        // Reminder settings come from the most recently recorded valid log. Its date may differ
        // from the latest day used for the regimen.
        val settingsLog = records.maxByOrNull { it.recordedAt ?: LocalDate.ofEpochDay(it.epochDay).atStartOfDay(zone).toInstant().toEpochMilli() } ?: return emptyList()
        if (settingsLog.remindersEnabled != true) return emptyList()
        val minute = settingsLog.reminderMinuteOfDay ?: return emptyList()
        val latest = records.lastOrNull() ?: return emptyList()
        val status = status(records, now, zone)
        val out = mutableListOf<PrepReminderPlanItem>()
        fun add(at: Long, kind: PrepReminderPlanItem.Kind, message: String) {
            // The id joins the kind and the time, so two items of the same kind at the same moment
            // share an id. Items at or before `after` are dropped.
            if (at > after) out += PrepReminderPlanItem("prep.${kind.name}.$at", at, kind, message)
        }
        // Example: minute 510 gives 08:30 local time.
        fun clock(day: LocalDate) = day.atTime(minute / 60, minute % 60).atZone(zone).toInstant().toEpochMilli()
        val loading = latest.loadingDoseAt.takeIf { latest.regimen == PrepRegimen.EVENT_BASED }
        if (latest.regimen == PrepRegimen.EVENT_BASED) {
            val adherenceStart = loading ?: return emptyList()
            val series = records.filter { it.loadingDoseAt == adherenceStart }
            val firstSex = series.flatMap { listOfNotNull(it.firstSexAt, it.lastSexAt) }.minOrNull()
            // A loading check is planned only when no sex is recorded or the first sex fell inside
            // the 2–24-hour window.
            if (firstSex == null) {
                add(adherenceStart + 2 * 3_600_000L, PrepReminderPlanItem.Kind.LOADING_CHECK, "Two hours since your recorded loading dose. Open your PrEP tracker to check timing and clinic advice; this alert does not confirm protection.")
            } else if (firstSex - adherenceStart in 2 * 3_600_000L..24 * 3_600_000L) {
                add(adherenceStart + 2 * 3_600_000L, PrepReminderPlanItem.Kind.LOADING_CHECK, "Two hours since your recorded loading dose. Open your PrEP tracker to check timing and clinic advice; this alert does not confirm protection.")
            }
            // A completed event course keeps at most its loading check and plans no daily doses.
            if (status.courseComplete) return out
        }
        val courseEnd = status.courseEnd
        // Plans eight days starting on the day of `after`. Times already passed on that first day
        // are removed by add.
        repeat(8) { offset ->
            val planningDay = day(after, zone).plusDays(offset.toLong())
            val at = clock(planningDay)
            // Event reminders only cover days after the loading dose up to the course end.
            if (latest.regimen == PrepRegimen.EVENT_BASED && (
                    loading != null && planningDay <= Instant.ofEpochMilli(loading).atZone(zone).toLocalDate() ||
                        courseEnd != null && planningDay > Instant.ofEpochMilli(courseEnd).atZone(zone).toLocalDate()
                    )
            ) return@repeat
            // A day is skipped when a matching taken log exists. For event regimens, that log must
            // also share the loading dose and carry a dose time.
            if (records.none { it.epochDay == planningDay.toEpochDay() && it.regimen == latest.regimen && it.takenToday && (latest.regimen == PrepRegimen.DAILY || it.loadingDoseAt == loading && it.doseTakenAt != null) }) add(at, PrepReminderPlanItem.Kind.DAILY_DOSE, if (latest.regimen == PrepRegimen.DAILY) "Take your PrEP pill today and record it." else "Take your PrEP pill today — keep going for seven days after last sex.")
        }
        // The event evaluator supplies courseEnd, and the check is placed exactly there.
        if (courseEnd != null) add(courseEnd, PrepReminderPlanItem.Kind.SEVEN_DAY_CHECK, "Seven-day course check: only complete after all seven daily doses after last sex are saved. Open the tracker; later sex extends the course.")
        else if (latest.regimen == PrepRegimen.DAILY && !status.courseComplete) {
            val today = day(now, zone)
            val takenToday = records.any { it.regimen == PrepRegimen.DAILY && it.takenToday && it.epochDay == today.toEpochDay() }
            // Days left until a seven-dose run. Example: a run of 3 with today taken gives 4,
            // while a run of 3 ending yesterday gives 7 − 3 − 1 = 3.
            val remaining = (7 - dailyRun(records, today.toEpochDay(), zone).coerceAtMost(7) - if (takenToday) 0 else 1).coerceAtLeast(0)
            add(clock(today.plusDays(remaining.toLong())), PrepReminderPlanItem.Kind.SEVEN_DAY_CHECK, "Seven-day PrEP check-in. Protection depends on seven consecutive daily doses; open your saved tracker to check.")
        }
        // Sorting by time and then by id gives a stable order when times tie.
        return out.sortedWith(compareBy({ it.epochMillis }, { it.id }))
    }
}
