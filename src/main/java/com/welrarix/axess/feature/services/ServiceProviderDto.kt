/*
 * Models one service provider decoded from JSON: its identity plus optional address, hours, phone,
 * links and offered services.
 */
package com.welrarix.axess.feature.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id or name is missing; any other absent key becomes null, or an empty list for
 * services.
 */
@Serializable
data class ServiceProviderDto(
    val id: Int,
    val name: String,
    @SerialName("quick_address") val quickAddress: String? = null,
    val address: AddressDto? = null,
    @SerialName("operating_hours") val operatingHours: OperatingHoursDto? = null,
    val services: List<ServiceDto> = emptyList(),
    val phone: String? = null,
    @SerialName("opening_times_url") val openingTimesUrl: String? = null,
    @SerialName("website_url") val websiteUrl: String? = null,
)
