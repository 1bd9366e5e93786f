package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * One daily log entry.
 *
 * Dates are stored as epoch-day longs.
 */

@Serializable
data class CocPillLog(
    /** Days since epoch. */
    val epochDay: Long,
    /** Whether the pill was taken as scheduled today. */
    val takenToday: Boolean = true,
    /** Vomiting or diarrhoea was reported for this day. */
    val vomitingOrDiarrhoea: Boolean = false,
    /** Timing of the most recent missed pill window. */
    val missedWindow: CocMissedWindow = CocMissedWindow.NONE,
    /** Week of the current pack. Defaults to 1. */
    val weekOfPack: Int = 1,
    /** Unprotected sex occurred in the first week of the current pack. */
    val unprotectedSexWeek1: Boolean = false,
    /** CHC regimen this day's logic was evaluated against. */
    val regimen: CHCRegimen = CHCRegimen.STANDARD,
    /** Optional user-supplied note. */
    val note: String? = null,
    /** Planned break length in days, if any. */
    val plannedBreakDays: Int? = null,
)
