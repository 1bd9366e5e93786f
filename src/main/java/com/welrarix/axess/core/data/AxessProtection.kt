package com.welrarix.axess.core.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Protection engine. It is pure: it reads only the [AxessTracking] snapshot,
 * and the only per-day marks it looks at are pill marks.
 */
object AxessProtection {

    /** Protection status on [day], judged against [today]. */
    fun on(tracking: AxessTracking, day: LocalDate, today: LocalDate = LocalDate.now()): Protection {
        var protected = false

        /* Injection — a late shot leaves the day unprotected, otherwise it counts as cover. */
        val injection = tracking.injectionDays.ifEmpty { listOfNotNull(tracking.dates[AxessDates.INJECTION]) }
            .filter { !it.isAfter(day) }.maxOrNull()
        if (tracking.has(AxessMethod.INJECTION) && injection != null && !injection.isAfter(day)) {
            val status = injectionStatus(injection, day).status
            if (status == InjectionStatus.LATE) {
                return Protection(
                    status = ProtectionStatus.UNPROTECTED,
                    reason = ProtectionReason.INJECTION_LATE,
                    method = AxessMethod.INJECTION,
                )
            }
            protected = true
        }

        /* 1 Combined pill — dated reported-pill data only. */
        var building: Protection? = null
        if (tracking.has(AxessMethod.COMBINED_PILL)) {
            val pills = pillMarks(tracking, AxessMethod.COMBINED_PILL)
            val start = tracking.dates[AxessDates.started(AxessMethod.COMBINED_PILL)]
            val due = pills.filterKeys { !it.isAfter(day) }.toSortedMap()
            var streak = 0
            var liveStreak = 0
            var isBuilding = false
            var flagged = false
            var previous: LocalDate? = null
            var lastMiss: LocalDate? = null
            for ((stamp, mark) in due) {
                // A gap of more than one day between consecutive marks breaks both runs, so an
                // unlogged day counts like a break. For example, marks on the 1st and 3rd are 2
                // days apart, which resets the runs.
                if (previous?.let { daysBetween(it, stamp) > 1 } == true) {
                    streak = 0
                    liveStreak = 0
                }
                when (mark) {
                    PillMark.TAKEN -> {
                        streak += 1            /* reported history, independent of start */
                        // A flag is not final. Seven taken pills in a row after a miss clear it
                        // again.
                        if (streak >= 7) flagged = false
                        if (start != null && !stamp.isBefore(start)) liveStreak += 1
                        if (liveStreak >= 7) isBuilding = true
                    }
                    PillMark.MISSED -> {
                        // Two misses at most 6 days apart flag the cycle. Misses on the 1st and
                        // 7th flag it, but misses on the 1st and 8th do not, unless the stamp is
                        // listed in combinedMultipleMisses.
                        val recent = lastMiss?.let { daysBetween(it, stamp) <= 6 } ?: false
                        if (tracking.combinedMultipleMisses.contains(stamp) || recent) flagged = true
                        lastMiss = stamp
                        streak = 0
                        liveStreak = 0
                    }
                    PillMark.BREAK -> { streak = 0; liveStreak = 0 }
                }
                previous = stamp
            }
            // If the last mark is more than a day before the judged day, nothing counts as still
            // running.
            if (previous?.let { daysBetween(it, day) > 1 } == true) {
                liveStreak = 0
                streak = 0
            }
            /* A flagged miss returns before any build or cover is considered. */
            if (flagged) {
                // The streak is always below 7 here, since reaching 7 clears the flag. With a
                // streak of 3, until is day + 4.
                return Protection(
                    status = ProtectionStatus.UNPROTECTED,
                    until = day.plusDays((7 - streak).toLong()),
                    reason = ProtectionReason.MISSED_COMBINED,
                    method = AxessMethod.COMBINED_PILL,
                )
            }
            /* Building until seven pills in a row have been taken since the start date. */
            if (onOrBefore(tracking.dates, day, AxessDates.started(AxessMethod.COMBINED_PILL)) && !isBuilding) {
                // Once any run of 7 since the start has been seen, the method never builds again.
                // Otherwise liveStreak is below 7, so with 2 pills, until is day + 5.
                building = Protection(
                    status = ProtectionStatus.BUILDING,
                    until = day.plusDays((7 - liveStreak).toLong()),
                    reason = ProtectionReason.STARTED_COMBINED,
                    method = AxessMethod.COMBINED_PILL,
                )
            }
            // Any mark in the day and the 6 days before it counts, including MISSED or BREAK.
            protected = protected || anyLoggedWithin(day, pills, window = 7) ||
                onOrBefore(tracking.dates, day, AxessDates.started(AxessMethod.COMBINED_PILL))
        }

        /* 2 Mini-pill — a miss today or yesterday is unprotected, no 7-streak shortcut. */
        if (tracking.has(AxessMethod.MINI_PILL)) {
            val minis = pillMarks(tracking, AxessMethod.MINI_PILL)
            // Only the judged day and the day before are checked. A miss yesterday gives until =
            // day + 1.
            val recentMisses = (0..1).map { day.minusDays(it.toLong()) }
                .filter { minis[it] == PillMark.MISSED }
            recentMisses.firstOrNull()?.let {
                return Protection(
                    status = ProtectionStatus.UNPROTECTED,
                    until = it.plusDays(2),
                    reason = ProtectionReason.MISSED_MINI,
                    method = AxessMethod.MINI_PILL,
                )
            }
            val miniStart = tracking.dates[AxessDates.started(AxessMethod.MINI_PILL)]
            // The non-null assertion holds because onOrBefore is true only when the start key
            // exists. Building covers days 0 and 1 after the start.
            if (onOrBefore(tracking.dates, day, AxessDates.started(AxessMethod.MINI_PILL)) &&
                daysBetween(miniStart!!, day) < 2 && building == null
            ) {
                // The first building result wins, in the order combined, mini, patch, ring.
                building = Protection(
                    status = ProtectionStatus.BUILDING,
                    until = miniStart.plusDays(2),
                    reason = ProtectionReason.STARTED_MINI,
                    method = AxessMethod.MINI_PILL,
                )
            }
            protected = protected || anyLoggedWithin(day, minis, window = 2) ||
                onOrBefore(tracking.dates, day, AxessDates.started(AxessMethod.MINI_PILL))
        }

        /* 3 Patch + 4 Ring — BUILDING for 7 days after the start, PROTECTED after,
         * and still in cover up to day 28 after the last change. */
        for ((method, buildDays) in listOf(AxessMethod.PATCH to 7, AxessMethod.RING to 7)) {
            if (!tracking.has(method)) continue
            val applied = tracking.dates[AxessDates.started(method)]
            // As with the mini-pill, the start key is present whenever onOrBefore passes. Building
            // covers days 0 to 6.
            if (onOrBefore(tracking.dates, day, AxessDates.started(method)) &&
                daysBetween(applied!!, day) < buildDays && building == null
            ) {
                building = Protection(
                    status = ProtectionStatus.BUILDING,
                    until = applied.plusDays(buildDays.toLong()),
                    reason = if (method == AxessMethod.PATCH) ProtectionReason.STARTED_PATCH
                    else ProtectionReason.STARTED_RING,
                    method = method,
                )
            }
            // A last change keyed by method.id covers the day if it is on or before it and at most
            // 28 days earlier.
            protected = protected ||
                onOrBefore(tracking.dates, day, AxessDates.started(method)) ||
                tracking.dates[method.id]?.let { !it.isAfter(day) && daysBetween(it, day) <= 28 } == true
        }

        /* 5 Long-acting — fitted on or before the day, or presumed fitted while only
         * a change-by date is known and the day is not in the future. */
        for (method in listOf(AxessMethod.IMPLANT, AxessMethod.HORMONAL_COIL, AxessMethod.COPPER_COIL)) {
            if (!tracking.has(method)) continue
            val fitted = tracking.dates[AxessDates.fitted(method)]
            val undated = fitted == null && tracking.dates[AxessDates.changeBy(method)] != null
            val installed = fitted != null && onOrBefore(tracking.dates, day, AxessDates.fitted(method))
            // A change-by date alone never presumes cover for a future day.
            val presumed = undated && !day.isAfter(today)
            if (installed || presumed) protected = true
        }

        // A building result is returned even when another method already marked the day protected.
        building?.let { return it }
        return if (protected) {
            Protection(ProtectionStatus.PROTECTED)
        } else {
            Protection(ProtectionStatus.UNKNOWN)
        }
    }

    private fun onOrBefore(
        dates: Map<String, LocalDate>,
        day: LocalDate,
        dateKey: String,
    ): Boolean {
        val stamp = dates[dateKey] ?: return false
        return !stamp.isAfter(day)
    }

    private fun pillMarks(tracking: AxessTracking, method: AxessMethod): Map<LocalDate, PillMark> {
        // When pillHistory exists, a method missing from it has no marks. Without pillHistory,
        // every day's pill mark is shared by both pill methods.
        tracking.pillHistory?.let { return it[method] ?: emptyMap() }
        return tracking.days
            .mapNotNull { (date, entry) -> entry.pill?.let { date to it } }
            .toMap()
    }

    private fun anyLoggedWithin(
        day: LocalDate,
        pills: Map<LocalDate, PillMark>,
        window: Int,
    ): Boolean = (0 until window).any { pills[day.minusDays(it.toLong())] != null }

    /**
     * The result is negative when to is before from.
     */
    private fun daysBetween(from: LocalDate, to: LocalDate): Long =
        java.time.temporal.ChronoUnit.DAYS.between(from, to)

    /**
     * Backup cover for [today]: while unprotected or building, the date cover
     * returns and why; otherwise condom cover follows whether pregnancy is tracked.
     */
    fun cover(tracking: AxessTracking, today: LocalDate = LocalDate.now()): Cover {
        val status = on(tracking, today, today = today)
        return when (status.status) {
            ProtectionStatus.UNPROTECTED, ProtectionStatus.BUILDING ->
                Cover(covered = false, until = status.until, reason = status.reason)
            else -> Cover(covered = tracking.tracksPregnancy)
        }
    }

    /**
     * Protection marker for [day]; UNKNOWN for days after [today] or when
     * pregnancy is not tracked.
     */
    fun marker(tracking: AxessTracking, day: LocalDate, today: LocalDate = LocalDate.now()): ProtectionStatus {
        // Future days are never judged, so today drives only the presumed long-acting cover.
        if (!tracking.tracksPregnancy || day.isAfter(today)) return ProtectionStatus.UNKNOWN
        return on(tracking, day, today = today).status
    }
}
