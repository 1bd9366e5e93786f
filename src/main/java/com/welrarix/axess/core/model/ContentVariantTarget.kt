/*
 * Describes who a content variant is for: a required language plus optional age group, region and
 * audience segment.
 */
package com.welrarix.axess.core.model

data class ContentVariantTarget(
    val languageCode: String,
    val ageGroup: String?,
    val regionId: String?,
    val audienceSegment: String? = null,
)
