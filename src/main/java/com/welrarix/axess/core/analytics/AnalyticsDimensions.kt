package com.welrarix.axess.core.analytics

/** Dimensions attached to every tracked event. */
data class AnalyticsDimensions(
    val region: String? = null,
    val ageGroup: String? = null,
    val platform: String = "android",
)
