/*
 * Immutable cycle summary with lengths, an optional bleed-day pair, last start, next date and
 * count.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate

data class CycleInfo(
    val length: Int,
    val shortest: Int?,
    val longest: Int?,
    val bleedDays: Pair<Int, Int>?,
    val lastStart: LocalDate,
    val next: LocalDate,
    val cycles: Int,
)
