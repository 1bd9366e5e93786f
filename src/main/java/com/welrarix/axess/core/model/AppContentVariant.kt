/*
 * Describes one serializable content variant and the audience fields that limit where it applies.
 * A blank field, or the segment "default", places no limit when the variant is tested against a
 * ContentVariantTarget.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppContentVariant(
    val priority: Int = 100,
    @SerialName("audience_segment") val audienceSegment: String = "default",
    @SerialName("age_group") val ageGroup: String = "",
    val region: String = "",
    @SerialName("language_code") val languageCode: String = "",
    val title: String = "",
    val summary: String = "",
    val body: String = "",
    @SerialName("content_blocks") val contentBlocks: List<AppContentBlock> = emptyList(),
    val cta: AppCallToAction? = null,
    @SerialName("review_status") val reviewStatus: String? = null,
) {
    /**
     * All four checks must pass for a match; for example, languageCode "de" with every other field
     * blank matches any target whose languageCode is "de".
     */
    fun matches(target: ContentVariantTarget): Boolean {
        // An "age_<group>" segment matches the target's age group, with '-' written as '_'
        val segmentMatches = audienceSegment.isBlank() ||
            audienceSegment == "default" ||
            audienceSegment == target.audienceSegment ||
            target.ageGroup?.let { audienceSegment == "age_${it.replace('-', '_')}" } == true
        val languageMatches = languageCode.isBlank() || languageCode == target.languageCode
        val ageMatches = ageGroup.isBlank() || ageGroup == target.ageGroup
        val regionMatches = region.isBlank() || region == target.regionId
        return segmentMatches && languageMatches && ageMatches && regionMatches
    }

    /**
     * Counts the targeting fields that are set: language "en" plus segment "teen" gives 1 + 1 = 2,
     * while the segment "default" adds nothing.
     */
    val specificity: Int
        get() = listOf(languageCode, ageGroup, region).count { it.isNotBlank() } +
            if (audienceSegment.isNotBlank() && audienceSegment != "default") 1 else 0
}
