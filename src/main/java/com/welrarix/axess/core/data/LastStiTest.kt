package com.welrarix.axess.core.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * The last STI test the user logged: when, and optionally where she had it done and what she
 * had done. The next test is due a fixed number of days after it.
 */
@Serializable
data class LastStiTest(
    /** The date she tested, as days since 1970-01-01 — a plain date, no time of day, no zone. */
    val epochDay: Long,
    /** Where she had the test done. Optional. */
    val where: StiTestPlace? = null,
    /** What she had done. Optional, like [where]. */
    val type: StiTestType? = null,
) {
    /**
     * Rebuilt from epochDay on every read. ofEpochDay throws DateTimeException outside LocalDate's
     * range. A test dated after today counts negative days, so it is never due.
     */
    val date: LocalDate get() = LocalDate.ofEpochDay(epochDay)

    /** Due once 90 days or more have passed since the test. */
    fun isDue(today: LocalDate): Boolean =
        ChronoUnit.DAYS.between(date, today) >= 90L
}
