/*
 * Holds one opening-time slot decoded by kotlinx.serialization, renaming three JSON keys to
 * shorter properties; every field defaults to null when its key is absent.
 */
package com.welrarix.axess.feature.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpeningSlotDto(
    @SerialName("get_day_of_week_display") val day: String? = null,
    @SerialName("start_time_formatted") val start: String? = null,
    @SerialName("end_time_formatted") val end: String? = null,
    val closed: Boolean? = null,
    val type: String? = null,
    val note: String? = null,
)
