/*
 * Describes one analytics event as a JSON request body, mapping three properties to snake_case
 * keys; every field except the event name has a default.
 */
package com.welrarix.axess.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsEventRequest(
    @SerialName("event_name") val eventName: String,
    val region: String = "",
    @SerialName("age_group") val ageGroup: String = "",
    val platform: String = "android",
    @SerialName("app_version") val appVersion: String = "",
    val parameters: Map<String, String> = emptyMap(),
)
