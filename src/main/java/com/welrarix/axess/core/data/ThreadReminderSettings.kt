/*
 * Holds the thread reminder choices as a serializable value, and its defaults let a stored record
 * with missing fields still decode.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReminderSettings(
    val consent: ThreadReminderConsent = ThreadReminderConsent.UNDECIDED,
    val device: ThreadDevice = ThreadDevice.IUD_COPPER,
    val timing: ThreadReminderTiming = ThreadReminderTiming.AFTER_BLEED,
    val activatedEpochDay: Long? = null,
    val anchorEpochDay: Long? = null,
    // Reminder interval in months; defaults to monthly.
    val intervalMonths: Int = 1,
)
