/*
 * Classifies a method change date against today as fine, soon or late.
 */
package com.welrarix.axess.feature.track

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object MethodChange {
    enum class Status { FINE, SOON, LATE }

    fun status(changeBy: LocalDate, today: LocalDate): Status = when {
        today.isAfter(changeBy) -> Status.LATE
        // Counts whole days, so a change due today or in exactly 28 days is SOON, and one due in
        // 29 days is FINE.
        ChronoUnit.DAYS.between(today, changeBy) <= 28 -> Status.SOON
        else -> Status.FINE
    }
}
