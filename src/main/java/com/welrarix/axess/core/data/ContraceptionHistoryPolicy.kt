/*
 * Assesses a run of daily contraception records up to a selected day and returns a
 * TrackerHistoryAssessment built from positional arguments. Both functions drop records later than
 * the selected day or today, group the rest by day in ascending order and walk them once. During
 * that walk they keep the current run of correct days and the latest problem day, and a day with
 * more than one record never counts as correct. pop requires an unbroken run of correct days
 * ending on the selected day plus 48 hours since its first dose. combined follows combined-pill
 * blocks through qualifying pill-free breaks and reaches protection after seven correct days, or,
 * when a time is given, seven days after the block's first dose.
 */
package com.welrarix.axess.core.data

object ContraceptionHistoryPolicy {
    /**
     * Dose times and at are compared after adding 48 * 60 * 60, which is 48 hours only when they
     * are in seconds; at is the moment being judged.
     */
    fun pop(
        records: List<TrackerHistoryDay>,
        on: Long,
        today: Long,
        at: Long,
    ): TrackerHistoryAssessment {
        val source = if (on == today) {
            TrackerHistoryAssessment.Source.SAVED_TODAY
        } else {
            TrackerHistoryAssessment.Source.SAVED_SELECTED_DATE
        }
        // Future entries are ignored, and grouping keeps every record of a day so that duplicate
        // entries can be detected.
        val sorted = records
            .filter { it.day <= on && it.day <= today }
            .groupBy { it.day }
            .toSortedMap()
        val continuous = mutableListOf<TrackerHistoryDay>()
        var lastIssueDay: Long? = null
        var issueStartDay: Long? = null
        var interrupted = false
        for ((day, value) in sorted) {
            val record = value.first()
            val previous = continuous.lastOrNull()
            // A gap in days or a change of course starts a new run
            if (previous != null && (previous.day + 1L != day || previous.course != record.course)) {
                continuous.clear()
            }
            // A clean day needs exactly one CORRECT record. Anything else empties the run and
            // marks lastIssueDay, and sets issueStartDay only on the first problem day of a
            // stretch, so bad days 5 and 6 keep issueStartDay at 5.
            if (value.size == 1 && record.use == TrackerDayUse.CORRECT) {
                continuous += record
                issueStartDay = null
                interrupted = false
            } else {
                if (!interrupted) issueStartDay = day
                continuous.clear()
                interrupted = true
                lastIssueDay = day
            }
        }
        val effectiveDay = continuous.lastOrNull()
        // The run must end exactly on the selected day: correct logs on days 10 and 11 with
        // nothing on day 12 give UNKNOWN for day 12.
        val currentlyClean = on <= today &&
            effectiveDay?.day == on
        // The anchor is 48 hours after the first dose of the run, so a dose at 1000 gives 173800.
        // A run whose first record has no dose time is never PROTECTED_BY_HISTORY.
        val assumedAnchorTime = continuous.firstOrNull()?.latestDoseTime?.plus(48L * 60L * 60L)
        val protectedByHistory = assumedAnchorTime != null && at >= assumedAnchorTime
        return TrackerHistoryAssessment(
            when {
                !currentlyClean -> TrackerHistoryAssessment.State.UNKNOWN
                protectedByHistory -> TrackerHistoryAssessment.State.PROTECTED_BY_HISTORY
                else -> TrackerHistoryAssessment.State.TIMING_UNCERTAIN
            },
            source,
            on,
            if (currentlyClean) continuous.size else 0,
            continuous.firstOrNull()?.day,
            lastIssueDay,
            interrupted,
            assumedAnchorTime,
            48,
            issueStartDay,
        )
    }

    /**
     * With continuousUseAt null, a block protects after seven correct days. With it set,
     * protection needs both that time and the latest dose to be at least seven days after the
     * block's first dose.
     */
    fun combined(
        records: List<TrackerHistoryDay>,
        on: Long,
        today: Long,
        continuousUseAt: Long? = null,
    ): TrackerHistoryAssessment {
        val source = if (on == today) {
            TrackerHistoryAssessment.Source.SAVED_TODAY
        } else {
            TrackerHistoryAssessment.Source.SAVED_SELECTED_DATE
        }
        val grouped = records
            .filter { it.day <= on && it.day <= today }
            .groupBy { it.day }
            .toSortedMap()
        // breakEndDay is the last day of a qualifying break, cocSegment means the block has
        // reached protection, and inGap marks an open stretch of problem days that began at
        // protectionGapStartDay.
        var breakEndDay: Long? = null
        var previous: TrackerHistoryDay? = null
        var cocSegment = false
        var cocDays = 0
        var inGap = false
        var activeDays = 0
        var cocBlockStartDay: Long? = null
        var latestIssueDay: Long? = null
        var cocProtectedFrom: Long? = null
        var protectionGapStartDay: Long? = null

        for ((day, dayRecords) in grouped) {
            val record = dayRecords.first()
            val contiguous = previous != null && day == previous.day + 1L
            val withinBreak = breakEndDay != null && day <= breakEndDay + 1L
            // Precedence reads this as (not contiguous and not within a break) or a change of
            // course. On the first record previous is null and breakEndDay is null, so it resets.
            // A qualifying break ending on day 26 lets a record on day 27 continue the block even
            // with no records in between.
            if (!contiguous && !withinBreak || previous?.course != record.course) {
                cocSegment = false
                cocDays = 0
                activeDays = 0
                breakEndDay = null
                cocBlockStartDay = null
                cocProtectedFrom = null
            }
            // Conflicting entries for one day count as UNKNOWN.
            val daily = if (dayRecords.size == 1) record.use else TrackerDayUse.UNKNOWN
            when (daily) {
                TrackerDayUse.CORRECT -> {
                    // An active pill taken during the break restarts the block
                    if (breakEndDay != null && day <= breakEndDay) {
                        cocSegment = false
                        cocDays = 0
                        activeDays = 0
                        cocBlockStartDay = null
                    }
                    // The first correct day of a block sets protection to start 604800 seconds
                    // (seven days) after its dose, so a dose at 0 gives 604800.
                    if (cocDays == 0) {
                        cocProtectedFrom = record.latestDoseTime?.plus(7L * 24L * 60L * 60L)
                        cocBlockStartDay = day
                    }
                    cocDays += 1
                    activeDays += 1
                    val latestDoseTime = record.latestDoseTime
                    // In time mode the earlier of the query time and the latest dose must pass
                    // that mark. A seventh dose at 518400 after a first dose at 0 is not yet
                    // reached.
                    val reached = if (continuousUseAt != null) {
                        cocProtectedFrom != null &&
                            latestDoseTime != null &&
                            minOf(continuousUseAt, latestDoseTime) >= cocProtectedFrom
                    } else {
                        cocDays >= 7
                    }
                    if (reached) cocSegment = true
                    inGap = false
                    breakEndDay = null
                    protectionGapStartDay = null
                }
                TrackerDayUse.TOLERATED_LAPSE -> {
                    // A single lapse keeps protection that was already reached but restarts the
                    // count. A second lapse in a row, or a lapse while a qualifying break is still
                    // open, also drops protection.
                    if (
                        previous?.use == TrackerDayUse.TOLERATED_LAPSE ||
                        breakEndDay != null
                    ) {
                        cocSegment = false
                    }
                    if (!inGap) protectionGapStartDay = day
                    cocDays = 0
                    activeDays = 0
                    latestIssueDay = day
                    breakEndDay = null
                    inGap = true
                    cocBlockStartDay = null
                    cocProtectedFrom = null
                }
                TrackerDayUse.PLANNED_BREAK -> {
                    // A break keeps protection only after protection was reached and enough active
                    // days were taken for the regimen. It must also last 4 or 7 days, and the
                    // course must not be FLEXIBLE_EXTENDED.
                    val qualifyingBreak = cocSegment &&
                        activeDays >= record.minimumActiveDays &&
                        record.breakDays in listOf(4, 7) &&
                        record.course != "FLEXIBLE_EXTENDED"
                    if (qualifyingBreak) {
                        // For example, a 7-day break logged on day 20 ends on day 26.
                        breakEndDay = day + record.breakDays - 1L
                        inGap = false
                        protectionGapStartDay = null
                    } else {
                        if (!inGap) {
                            protectionGapStartDay = day
                        }
                        cocSegment = false
                        latestIssueDay = day
                        breakEndDay = null
                        inGap = true
                    }
                    cocDays = 0
                    activeDays = 0
                    cocBlockStartDay = null
                    cocProtectedFrom = null
                }
                TrackerDayUse.INTERRUPTION, TrackerDayUse.UNKNOWN -> {
                    if (!inGap) protectionGapStartDay = day
                    cocSegment = false
                    cocDays = 0
                    activeDays = 0
                    latestIssueDay = day
                    breakEndDay = null
                    inGap = true
                    cocBlockStartDay = null
                    cocProtectedFrom = null
                }
            }
            previous = record
        }

        // A selected day past the end of a qualifying break is a gap until pills resume
        if (breakEndDay != null && on > breakEndDay && on <= today) {
            latestIssueDay = breakEndDay + 1L
            protectionGapStartDay = breakEndDay + 1L
            cocSegment = false
            inGap = true
        }
        val inDisplayedBreak = breakEndDay != null && on <= breakEndDay
        // A day inside a displayed break counts as having an entry even without its own record.
        val hasExactEntry = on <= today && (previous?.day == on || inDisplayedBreak)
        val state = when {
            !hasExactEntry -> TrackerHistoryAssessment.State.UNKNOWN
            cocSegment ->
                if (inDisplayedBreak) {
                    TrackerHistoryAssessment.State.PLANNED_BREAK
                } else {
                    TrackerHistoryAssessment.State.PROTECTED_BY_HISTORY
                }
            cocDays > 0 -> {
                // Seven counted days whose timed mark is not yet met give TIMING_UNCERTAIN rather
                // than BUILDING.
                if (continuousUseAt != null && cocDays >= 7) {
                    TrackerHistoryAssessment.State.TIMING_UNCERTAIN
                } else {
                    TrackerHistoryAssessment.State.BUILDING
                }
            }
            else -> TrackerHistoryAssessment.State.UNKNOWN
        }
        return TrackerHistoryAssessment(
            state,
            source,
            on,
            if (hasExactEntry) cocDays.coerceAtMost(7) else 0,
            cocBlockStartDay,
            latestIssueDay,
            inGap,
            if (continuousUseAt != null) cocProtectedFrom else null,
            if (continuousUseAt != null) 168 else null,
            protectionGapStartDay,
        )
    }

}
