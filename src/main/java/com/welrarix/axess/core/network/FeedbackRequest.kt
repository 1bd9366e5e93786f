/*
 * Defines a serializable feedback payload whose snake_case JSON keys map onto Kotlin properties;
 * every field has a default, and only rating is nullable.
 */
package com.welrarix.axess.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val rating: Int? = null,
    val comment: String = "",
    @SerialName("is_issue") val isIssue: Boolean = false,
    val region: String = "",
    @SerialName("age_group") val ageGroup: String = "",
    val platform: String = "android",
    @SerialName("app_version") val appVersion: String = "",
)
