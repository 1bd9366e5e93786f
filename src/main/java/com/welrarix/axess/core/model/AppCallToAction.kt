/*
 * Call-to-action decoded by kotlinx.serialization, where absent keys decode as empty strings
 * through the defaults.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppCallToAction(
    val slug: String = "",
    val label: String = "",
    val url: String = "",
    @SerialName("app_route") val appRoute: String = "",
)
