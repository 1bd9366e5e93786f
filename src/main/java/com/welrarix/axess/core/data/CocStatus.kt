/*
 * Derives a combined-pill protection status, with a headline, advice lines and a reminder flag,
 * either from one day's answers or from a history of daily pill logs. The history path first
 * classifies each log as a TrackerDayUse. It then lets ContraceptionHistoryPolicy.combined judge
 * the whole run up to the selected day. Finally it appends the single-day advice for the one log
 * that best explains that verdict. The single-day path maps the missed-pill window and the week of
 * pack straight to a status.
 */
package com.welrarix.axess.core.data

data class CocStatus(
    val protected: Boolean,
    val headline: String,
    val advice: List<String>,
    val needsReminder: Boolean,
    val history: TrackerHistoryAssessment? = null,
) {
    companion object {
        const val BACKUP_ACTIVE_PILLS = 7

        fun from(history: List<CocPillLog>, on: Long, today: Long): CocStatus {
            val records = history.map { log ->
                val activeWeek = log.weekOfPack in 1..3
                val planned = log.plannedBreakDays
                val use = when {
                    !activeWeek -> TrackerDayUse.UNKNOWN
                    // A planned break counts only when the regimen allows that many break days and
                    // the day shows no pill, no vomiting or diarrhoea and no missed window. For
                    // example, 7 planned days with takenToday true is UNKNOWN even if 7 is
                    // allowed.
                    planned != null -> if (
                        planned in log.regimen.allowedBreakDays &&
                        !log.takenToday &&
                        !log.vomitingOrDiarrhoea &&
                        log.missedWindow == CocMissedWindow.NONE
                    ) TrackerDayUse.PLANNED_BREAK else TrackerDayUse.UNKNOWN
                    // This is checked before the 24–48h branch, so vomiting or diarrhoea marks an
                    // interruption whatever window was recorded.
                    log.missedWindow == CocMissedWindow.MISSED_48H_PLUS ||
                        log.vomitingOrDiarrhoea -> TrackerDayUse.INTERRUPTION
                    log.missedWindow == CocMissedWindow.MISSED_24_TO_48H -> {
                        // This mirrors the urgent case of the single-day overload: a 24–48h miss
                        // in week 1 after unprotected sex breaks the run, while any other 24–48h
                        // miss is tolerated.
                        if (log.weekOfPack == 1 && log.unprotectedSexWeek1) {
                            TrackerDayUse.INTERRUPTION
                        } else {
                            TrackerDayUse.TOLERATED_LAPSE
                        }
                    }
                    // Unlike the single-day overload, an untaken pill with no recorded window is
                    // not promoted to a 24–48h miss here and stays UNKNOWN.
                    !log.takenToday -> TrackerDayUse.UNKNOWN
                    else -> TrackerDayUse.CORRECT
                }
                // A log with no planned break reports zero break days.
                TrackerHistoryDay(
                    day = log.epochDay,
                    use = use,
                    course = log.regimen.name,
                    breakDays = planned ?: 0,
                    minimumActiveDays = log.regimen.minimumActiveDays,
                )
            }
            val historicalContext = ContraceptionHistoryPolicy.combined(records, on, today)
            // When unprotected, the advice targets the day of the last recorded problem so it
            // explains the loss of cover, and it falls back to the selected day when there is
            // none.
            val targetDay = if (historicalContext.protected) {
                on
            } else {
                historicalContext.lastIssueDay ?: on
            }
            // Planned-break logs are skipped, and with no matching log no day-specific advice is
            // added.
            val targetLog = history.firstOrNull {
                it.epochDay == targetDay && it.plannedBreakDays == null
            }
            val contextualAdvice = targetLog
                ?.let { from(it.takenToday, it.vomitingOrDiarrhoea, it.missedWindow, it.weekOfPack, it.unprotectedSexWeek1).advice }
                ?: emptyList()
            return CocStatus(
                protected = historicalContext.protected,
                headline = historicalContext.headline,
                advice = listOf(historicalContext.guidance) + contextualAdvice,
                needsReminder = historicalContext.actionRequired,
                history = historicalContext,
            )
        }

        fun from(takenToday: Boolean, vomitingOrDiarrhoea: Boolean, missedWindow: CocMissedWindow, weekOfPack: Int, unprotectedSexWeek1: Boolean): CocStatus {
            // A week outside 1 to 3 gets a prompt to correct the week and no reminder.
            if (weekOfPack !in 1..3) return CocStatus(false, "Check the week of pack", listOf("Choose the actual week of the pack, or ask the clinic if you are unsure."), false)
            // A pill not taken (or lost to vomiting/diarrhoea) without a recorded window counts as missed
            val window = if ((!takenToday || vomitingOrDiarrhoea) && missedWindow == CocMissedWindow.NONE) CocMissedWindow.MISSED_24_TO_48H else missedWindow
            return when (window) {
                CocMissedWindow.NONE -> CocStatus(true, "Protected", listOf("Pill recorded as taken correctly today."), false)
                CocMissedWindow.LATE_UNDER_24H -> CocStatus(true, "Still protected", listOf("Take the late pill as soon as possible.", "Continue the rest of the pack as normal."), true)
                CocMissedWindow.MISSED_24_TO_48H -> {
                    // Week 1 plus unprotected sex is the only 24–48h case reported as unprotected.
                    val urgent = weekOfPack == 1 && unprotectedSexWeek1
                    CocStatus(
                        !urgent,
                        if (urgent) "Check emergency contraception" else "Usually protected",
                        buildList {
                            add("Take the missed pill as soon as possible.")
                            add("Continue the rest of the pack as normal.")
                            if (urgent) {
                                add("Because this was week 1 with recent unprotected sex, consider emergency contraception and contact the clinic.")
                            }
                        },
                        true,
                    )
                }
                CocMissedWindow.MISSED_48H_PLUS -> CocStatus(
                    false,
                    "Not protected",
                    buildList {
                        add("Take the most recent missed pill now and discard earlier missed pills.")
                        add("Use condoms until 7 consecutive active pills have been taken.")
                        // This line is shown in week 1 even when no unprotected sex was flagged,
                        // and in any week when it was.
                        if (weekOfPack == 1 || unprotectedSexWeek1) add("If you had unprotected sex, contact the clinic about emergency contraception.")
                        if (weekOfPack == 3) add("Complete the remaining active pills in the current pack, then omit the pill-free break and start the next pack immediately.")
                    },
                    true,
                )
            }
        }
    }
}
