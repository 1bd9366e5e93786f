package com.welrarix.axess.core.data

/** One numbered continuation day and whether its dose was taken. */
data class PrepContinuationDay(
    val number: Int,
    val epochDay: Long,
    val taken: Boolean,
)
