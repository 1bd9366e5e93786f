/*
 * Works out a plain-language protection status for a ring or patch user, either from a whole log
 * history or from one logged day. The history overload keeps only logs for the chosen method and
 * sorts each one into a TrackerDayUse class. It turns them into TrackerHistoryDay records and
 * passes them, with an observation end time, to ContraceptionHistoryPolicy.combined. It then
 * appends per-day advice from the single-day overload, which maps a missed window, week of use and
 * unprotected-sex flag to fixed headline and advice text. Both overloads are stateless; only the
 * defaulted clock and zone make results depend on the device.
 */
package com.welrarix.axess.core.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Plain-language status for the tracker's currently selected day. */
data class CHCMethodStatus(
    val `protected`: Boolean,
    val headline: String,
    val advice: List<String>,
    val needsReminder: Boolean,
    val history: TrackerHistoryAssessment? = null,
) {
    companion object {
        const val BACKUP_DAYS = 7

        /**
         * The on and today parameters are epoch days. protected, headline and needsReminder come
         * from the policy assessment. The advice list always starts with the assessment's
         * guidance, followed by zero or more lines from the single-day overload.
         */
        fun from(
            history: List<CHCLog>,
            method: CHCMethod,
            on: Long,
            today: Long,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): CHCMethodStatus {
            // List order is kept, so the later firstOrNull lookup returns the first matching log
            // in the order the caller supplied.
            val methodHistory = history.filter { it.method == method }
            // Observation runs until now when viewing today, otherwise until the
            // start of the selected day.
            val observationEnd = if (on == today && now.atZone(zone).toLocalDate().toEpochDay() == today) {
                now.epochSecond
            } else {
                // Example: if on and today are both 100 but the clock in zone already reads day
                // 101, the first test fails and observation ends at the start of day 100.
                LocalDate.ofEpochDay(on).atStartOfDay(zone).toEpochSecond()
            }
            val trackerDays = methodHistory.map { log ->
                val week = log.weekOfUse
                // Branch order matters: a week outside 1..3 gives UNKNOWN even when a valid break
                // or a correct window was logged.
                val useClass = when {
                    week !in 1..3 -> TrackerDayUse.UNKNOWN
                    // A logged break is checked before the missed window: it counts
                    // as planned only with an allowed length and nothing missed.
                    log.plannedBreakDays != null ->
                        if (log.plannedBreakDays in log.regimen.allowedBreakDays &&
                            log.missedWindow == CHCMissedWindow.NONE
                        ) {
                            // Example: STANDARD allows only [7], so a logged 4-day break on that
                            // regimen becomes UNKNOWN.
                            TrackerDayUse.PLANNED_BREAK
                        } else {
                            TrackerDayUse.UNKNOWN
                        }
                    log.missedWindow == CHCMissedWindow.NONE -> TrackerDayUse.CORRECT
                    // A window under 48 hours is tolerated only for the ring; the same patch log
                    // is UNKNOWN, in line with the single-day overload reporting a patch as not
                    // protected here.
                    log.missedWindow == CHCMissedWindow.LESS_THAN_48H ->
                        if (method == CHCMethod.RING) TrackerDayUse.TOLERATED_LAPSE else TrackerDayUse.UNKNOWN
                    // AT_LEAST_48H and HFI_EXTENDED are the windows left for the else branch, so
                    // both become INTERRUPTION.
                    log.missedWindow == CHCMissedWindow.UNKNOWN_DURATION -> TrackerDayUse.UNKNOWN
                    else -> TrackerDayUse.INTERRUPTION
                }
                // latestDoseTime is the midnight ending the log's day: a log for epoch day 100 starts
                // at the first second of day 101 in `zone`. A missing break length is stored as 0.
                TrackerHistoryDay(
                    day = log.epochDay,
                    use = useClass,
                    course = log.regimen.name,
                    breakDays = log.plannedBreakDays ?: 0,
                    minimumActiveDays = log.regimen.minimumActiveDays,
                    latestDoseTime = LocalDate.ofEpochDay(log.epochDay).plusDays(1)
                        .atStartOfDay(zone).toEpochSecond(),
                )
            }
            // observationEnd is passed as continuousUseAt, so viewing a past day ignores time
            // after that day began.
            val assessment = ContraceptionHistoryPolicy.combined(
                records = trackerDays,
                on = on,
                today = today,
                continuousUseAt = observationEnd,
            )
            // When not protected, show the advice logged for the day of the
            // latest issue rather than the selected day.
            val statusDay = if (!assessment.protected) assessment.lastIssueDay ?: on else on
            // Logs with a break length are skipped. If no other log exists for statusDay, detail
            // is empty and advice holds only the guidance line. When protection is lacking and
            // lastIssueDay is null, the selected day is used instead.
            val statusLog = methodHistory.firstOrNull {
                it.epochDay == statusDay && it.plannedBreakDays == null
            }
            val detail = statusLog?.let {
                // Only the advice of the single-day result is used; its own protected flag and
                // headline are discarded in favour of the assessment's.
                from(method, it.missedWindow, it.weekOfUse, it.unprotectedSex)
            }?.advice.orEmpty()
            // Lead with the assessment's guidance, followed by the day's advice.
            return CHCMethodStatus(
                assessment.protected,
                assessment.headline,
                listOf(assessment.guidance) + detail,
                assessment.actionRequired,
                assessment,
            )
        }

        /**
         * A week outside 1..3 returns early whatever the window is. Otherwise needsReminder is
         * true for every window except NONE. The when covers all five windows, so adding one
         * forces a new branch here.
         */
        fun from(
            method: CHCMethod,
            missedWindow: CHCMissedWindow,
            weekOfUse: Int,
            unprotectedSex: Boolean,
        ): CHCMethodStatus {
            if (weekOfUse !in 1..3) return CHCMethodStatus(
                `protected` = false,
                headline = "Check the week of use",
                advice = listOf("Choose the actual week of use, or ask the clinic if you are unsure."),
                needsReminder = false,
            )

            // Every message that mentions the method names it through this unit text.
            val unit = method.unit
            return when (missedWindow) {
                CHCMissedWindow.NONE -> CHCMethodStatus(
                    `protected` = true,
                    headline = "Protected",
                    advice = listOf("Your $unit is recorded as used correctly."),
                    needsReminder = false,
                )
                // Under 48 hours the two methods diverge: a patch is reported as not protected,
                // while a ring stays protected but still triggers a reminder.
                CHCMissedWindow.LESS_THAN_48H -> {
                    if (method == CHCMethod.PATCH) {
                        CHCMethodStatus(
                            `protected` = false,
                            headline = "Patch timing needs advice",
                            advice = listOf(
                                "The supplied patch guidance conflicts: its detachment check says over 24 hours, but its handling uses under/at least 48 hours. The tracker cannot resolve this safely.",
                                "Use condoms or avoid sex and contact the clinic or pharmacist for advice about your patch and emergency contraception if you had unprotected sex.",
                            ),
                            needsReminder = true,
                        )
                    } else {
                        CHCMethodStatus(
                            `protected` = true,
                            headline = "Still protected",
                            advice = listOf(
                                "Rinse the ring with cool/lukewarm water and reinsert as soon as possible.",
                                "This window alone does not require extra contraception if protection was already established; any initial or recovery waiting period still applies.",
                            ),
                            needsReminder = true,
                        )
                    }
                }
                CHCMissedWindow.AT_LEAST_48H -> {
                    // This always starts with two lines, and week 2 adds nothing more. Example: a
                    // ring in week 1 with unprotected sex gives three lines, and week 3 gives
                    // three lines whatever the sex flag.
                    val advice = buildList {
                        add(if (method == CHCMethod.RING)
                            "Reinsert the ring as soon as possible."
                        else
                            "Apply a new patch as soon as possible. The source conflicts on starting a new Day 1 versus completing the current patch week; ask the clinic which schedule to follow.")
                        add("Use condoms or avoid sex until the $unit has been used correctly for 7 days in a row.")
                        if (weekOfUse == 1 && unprotectedSex) add("Because this was week 1 with recent unprotected sex, consider emergency contraception and contact the clinic.")
                        if (weekOfUse == 3) add(
                            if (method == CHCMethod.RING)
                                "Complete the current 3-week active ring cycle, then insert the next ring without a hormone-free break."
                            else
                                "Week 3 guidance says complete the current patch week, then start the next patch without a break. Because the source also says new Day 1, confirm your schedule with the clinic.")
                    }
                    CHCMethodStatus(
                        `protected` = false,
                        headline = "Not protected",
                        advice = advice,
                        needsReminder = true,
                    )
                }
                CHCMissedWindow.HFI_EXTENDED -> {
                    // Unlike AT_LEAST_48H, the emergency-contraception line depends only on
                    // unprotectedSex, not on the week of use.
                    val advice = buildList {
                        add(if (method == CHCMethod.RING) "Insert a new ring as soon as possible." else "Apply a new patch as soon as possible.")
                        add("Use condoms or avoid sex for 7 days.")
                        if (unprotectedSex) add("If you had unprotected sex during the extended break, consider emergency contraception.")
                    }
                    CHCMethodStatus(
                        `protected` = false,
                        headline = "Not protected",
                        advice = advice,
                        needsReminder = true,
                    )
                }
                CHCMissedWindow.UNKNOWN_DURATION -> {
                    // Both lines are always present; only the second depends on the method.
                    CHCMethodStatus(
                        `protected` = false,
                        headline = "Protection uncertain",
                        advice = listOf(
                            "The time without your $unit is unknown. Use condoms or avoid sex and contact the clinic or pharmacist; ask about emergency contraception if you had unprotected sex.",
                            if (method == CHCMethod.PATCH)
                                "The supplied patch guidance conflicts between a >24-hour detachment check and <48/≥48-hour handling. Do not assume either threshold confirms protection."
                            else
                                "The extended-break rule applies when the ring-free interval is extended by at least 48 hours. If timing is uncertain, seek advice.",
                        ),
                        needsReminder = true,
                    )
                }
            }
        }
    }
}
