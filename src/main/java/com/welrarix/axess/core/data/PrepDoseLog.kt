/*
 * Holds one day's dose record, keyed by epochDay, as an immutable serializable value with a
 * regimen, dose flags, nullable timestamps and reminder settings.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * Every property but epochDay has a default, so kotlinx.serialization accepts input that lacks
 * them and fills in the defaults; only epochDay must be present.
 */
@Serializable
data class PrepDoseLog(
    val epochDay: Long,
    val regimen: PrepRegimen = PrepRegimen.DAILY,
    val takenToday: Boolean = true,
    val missedDosesLast7: Int = 0,

    val loadingDoseTaken: Boolean = false,
    val followUp24hTaken: Boolean = false,
    val followUp48hTaken: Boolean = false,
    val sexPlannedOrHappened: Boolean = false,

    val doseTakenAt: Long? = null,
    val loadingDoseAt: Long? = null,
    val lastSexAt: Long? = null,

    val firstSexAt: Long? = null,

    val dailyStartedAt: Long? = null,

    val manyDosesMissed: Boolean? = null,

    val reminderMinuteOfDay: Int? = null,
    val remindersEnabled: Boolean? = null,

    val recordedAt: Long? = null,
)
