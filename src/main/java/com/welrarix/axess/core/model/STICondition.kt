/*
 * Holds one STI condition's content as decoded from JSON, with snake_case keys mapped onto Kotlin
 * property names. applyingBestVariant picks a variant for a target and returns a copy with that
 * variant's fields overlaid.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, giving empty text,
 * empty lists or null.
 */
@Serializable
data class STICondition(
    val id: Int = 0,
    val meta: WagtailMeta = WagtailMeta(),
    val title: String = "",
    val emoji: String = "",
    val summary: String = "",
    @SerialName("is_sti") val isSTI: Boolean = false,
    @SerialName("symptoms_list") val symptoms: List<String> = emptyList(),
    @SerialName("spreads_through_list") val spreadsThrough: List<String> = emptyList(),
    @SerialName("does_not_spread_list") val doesNotSpread: List<String> = emptyList(),
    val testing: String = "",
    val treatment: String = "",
    @SerialName("variants_payload") val variants: List<AppContentVariant> = emptyList(),
    val body: String = "",
    @SerialName("content_blocks_list") val contentBlocks: List<AppContentBlock> = emptyList(),
    @SerialName("primary_cta_payload") val primaryCTA: AppCallToAction? = null,
    @SerialName("content_category_payload") val contentCategory: AppContentCategory? = null,
    @SerialName("review_status") val reviewStatus: String? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    @SerialName("source_notes") val sourceNotes: String? = null,
    @SerialName("clinical_reviewed_by") val clinicalReviewedBy: String? = null,
    @SerialName("clinical_reviewed_at") val clinicalReviewedAt: String? = null,
    @SerialName("review_due_date") val reviewDueDate: String? = null
) {
    // Overlays the best matching variant's non-blank fields onto this condition.
    fun applyingBestVariant(target: ContentVariantTarget): STICondition {
        // When bestVariant yields null, the same instance is returned and no copy is made.
        val variant = variants.bestVariant(target) ?: return this
        // Blank or whitespace-only variant text and empty block lists fall back to the base; e.g.
        // title " " keeps the base title, "Herpes" replaces it. Base fields not listed here, such
        // as symptoms, testing and sources, always stay unchanged.
        return copy(
            title = variant.title.ifBlank { title },
            summary = variant.summary.ifBlank { summary },
            body = variant.body.ifBlank { body },
            contentBlocks = variant.contentBlocks.ifEmpty { contentBlocks },
            primaryCTA = variant.cta ?: primaryCTA,
            reviewStatus = combinedReviewStatus(reviewStatus, variant.reviewStatus)
        )
    }

}
