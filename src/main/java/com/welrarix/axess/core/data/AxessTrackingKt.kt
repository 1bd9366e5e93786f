@file:JvmName("AxessTrackingKt")

package com.welrarix.axess.core.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/** Where [today] stands relative to the next injection due after the [last] one. */
fun injectionStatus(last: LocalDate, today: LocalDate): InjectionState {
    val due = last.plusWeeks(DepoStatus.TARGET_WEEKS.toLong())
    val late = last.plusWeeks(DepoStatus.PROTECTION_WEEKS.toLong())
    val daysSince = ChronoUnit.DAYS.between(last, today)
    val daysLeft = ChronoUnit.DAYS.between(today, due)
    // LATE must be checked first: DUE covers every day from day 84 onward. Due is day 84 after the
    // last injection and late is after day 98. daysLeft goes negative once due has passed.
    val status = when {
        today.isAfter(late) -> InjectionStatus.LATE
        !today.isBefore(due) -> InjectionStatus.DUE
        daysLeft <= 14 -> InjectionStatus.SOON
        daysSince in 0..6 -> InjectionStatus.STARTED
        else -> InjectionStatus.FINE
    }
    return InjectionState(due, late, status, daysLeft, daysSince)
}

/** When a patch or ring needs changing, if one's been started. */
fun patchRingNext(method: AxessMethod, date: LocalDate?, patchNumber: Int?): PatchRingNext? {
    // With no start date there is nothing to schedule.
    if (date == null) return null
    return when (method) {
        AxessMethod.RING -> PatchRingNext(
            date.plusDays(21L),
            date.plusDays(28L),
        )
        AxessMethod.PATCH -> {
            // Patch 3 gives dates 7 and 14 days out. Any other number gives only the 7-day date.
            val off = if (patchNumber == 3) 7 else 0
            PatchRingNext(
                if (patchNumber == 3) date.plusDays(7L) else null,
                date.plusDays(7L + off),
            )
        }
        else -> null
    }
}

/** Cycle length and the next expected bleed, worked out from bleed days. */
fun cycleInfo(days: Map<LocalDate, AxessDay>, today: LocalDate): CycleInfo? {
    val bleeds = days.filterValues { it.bled }.keys.sorted()
    val starts = mutableListOf<LocalDate>()
    val bleedLengths = mutableListOf<Int>()
    var previous: LocalDate? = null
    var bleedLength = 0
    for (day in bleeds) {
        // A break of more than two days since the previous bleed day starts a new bleed.
        val daysSincePrevious = if (previous == null) 99 else ChronoUnit.DAYS.between(previous, day).toInt()
        if (daysSincePrevious > 2) {
            if (bleedLength > 0) bleedLengths += bleedLength
            starts += day
            bleedLength = 1
        } else {
            // Skipped days count toward the run, so bleed days 1, 2 and 4 give a length of 4.
            bleedLength += daysSincePrevious
        }
        previous = day
    }
    if (bleedLength > 0) bleedLengths += bleedLength

    val current = starts.lastOrNull() ?: return null

    val gaps = starts.zipWithNext { a, b -> ChronoUnit.DAYS.between(a, b).toInt() }
    // The length is the mean gap between run starts. Starts on days 0, 27 and 56 give 28. With
    // only one start, it falls back to 28.
    val length = if (gaps.isEmpty()) 28 else gaps.average().roundToInt()

    var next = current.plusDays(length.toLong())
    // This steps forward by whole cycles until the date is not before today, so it can fall on
    // today.
    while (next.isBefore(today)) next = next.plusDays(length.toLong())

    val shortestGap = gaps.minOrNull()
    val longestGap = gaps.maxOrNull()
    val bleedRange = if (bleedLengths.isEmpty()) null else bleedLengths.min() to bleedLengths.max()

    return CycleInfo(
        length,
        shortestGap,
        longestGap,
        bleedRange,
        current,
        next,
        gaps.size,
    )
}

/** Whether a future day falls within five days of one of the next two predicted bleed starts. */
fun isBleedGuess(cycle: CycleInfo?, predicts: Boolean, day: LocalDate, today: LocalDate): Boolean {
    if (cycle == null || !predicts || !day.isAfter(today)) return false
    val starts = listOf(cycle.next, cycle.next.plusDays(cycle.length.toLong()))
    return starts.any { start ->
        val rel = ChronoUnit.DAYS.between(start, day)
        // Covers the start day and the four days after it.
        rel in 0..4
    }
}
