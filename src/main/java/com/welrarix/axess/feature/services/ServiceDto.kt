/*
 * Serializable service record with one required name; decoding fails if the name is missing.
 */
package com.welrarix.axess.feature.services

import kotlinx.serialization.Serializable

@Serializable
data class ServiceDto(
    val name: String,
)
