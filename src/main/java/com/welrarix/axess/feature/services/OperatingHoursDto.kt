/*
 * Serializable list of opening slots; it defaults to empty, so input without slots still decodes.
 */
package com.welrarix.axess.feature.services

import kotlinx.serialization.Serializable

@Serializable
data class OperatingHoursDto(
    val slots: List<OpeningSlotDto> = emptyList(),
)
