/*
 * One logged day's entry, pairing a CHCMethod with optional details.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from encoded data when decoding.
 */
@Serializable
data class CHCLog(
    val epochDay: Long,
    val method: CHCMethod,
    val missedWindow: CHCMissedWindow = CHCMissedWindow.NONE,
    val weekOfUse: Int = 1,
    val unprotectedSex: Boolean = false,
    val regimen: CHCRegimen = CHCRegimen.STANDARD,
    val note: String? = null,
    val plannedBreakDays: Int? = null,
)
