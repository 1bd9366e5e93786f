package com.welrarix.axess.feature.track

import androidx.compose.material3.SelectableDates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Allows future dates only when asked; otherwise caps at today. */
class DateSelectableDates(private val allowFuture: Boolean, private val today: LocalDate) : SelectableDates {
    /**
     * Read at UTC to match the picker's millis, so the device zone cannot shift the day; today
     * stays selectable.
     */
    override fun isSelectableDate(utcTimeMillis: Long): Boolean =
        allowFuture || !Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate().isAfter(today)
}
