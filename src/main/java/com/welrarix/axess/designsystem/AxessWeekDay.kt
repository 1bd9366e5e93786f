package com.welrarix.axess.designsystem

import java.time.LocalDate

/**
 * Pairs one calendar date with the mark shown for that day.
 */
data class AxessWeekDay(
    val date: LocalDate,
    val mark: AxessDayMark,
)
