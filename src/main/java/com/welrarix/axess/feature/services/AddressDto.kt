/*
 * Address shape for kotlinx.serialization, where every field is nullable with a null default, so
 * missing keys decode to null.
 */
package com.welrarix.axess.feature.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys such as address_1 onto camelCase properties.
 */
@Serializable
data class AddressDto(
    val name: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("address_1") val address1: String? = null,
    @SerialName("town_city") val townCity: String? = null,
    @SerialName("county_state") val countyState: String? = null,
    @SerialName("postcode_zip") val postcodeZip: String? = null
)
