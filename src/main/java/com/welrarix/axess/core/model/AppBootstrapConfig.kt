/*
 * Startup configuration decoded by kotlinx.serialization into regions and string maps.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails whenever any of these keys is absent.
 */
@Serializable
data class AppBootstrapConfig(
    val regions: List<Region>,
    val brand: Map<String, String>,
    val links: Map<String, String>,
    val emergency: Map<String, String>,
    @SerialName("content_api")
    val contentApi: String,
)
