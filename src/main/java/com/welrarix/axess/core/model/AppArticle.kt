/*
 * Models an article decoded with kotlinx.serialization, mapping snake_case JSON keys onto Kotlin
 * properties. The article can be rewritten for a given target by overlaying the variant that the
 * list selects.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the JSON decode to empty strings or lists, or
 * to null for the optional review and source fields.
 */
@Serializable
data class AppArticle(
    val id: Int = 0,
    val meta: WagtailMeta = WagtailMeta(),
    val title: String = "",
    val category: String = "",
    @SerialName("media_type") val mediaType: String = "",
    @SerialName("media_url") val mediaUrl: String = "",
    val summary: String = "",
    val body: String = "",
    @SerialName("variants_payload") val variants: List<AppContentVariant> = emptyList(),
    @SerialName("content_blocks_list") val contentBlocks: List<AppContentBlock> = emptyList(),
    @SerialName("primary_cta_payload") val primaryCTA: AppCallToAction? = null,
    @SerialName("content_category_payload") val contentCategory: AppContentCategory? = null,
    @SerialName("review_status") val reviewStatus: String? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    @SerialName("source_notes") val sourceNotes: String? = null,
    @SerialName("clinical_reviewed_by") val clinicalReviewedBy: String? = null,
    @SerialName("clinical_reviewed_at") val clinicalReviewedAt: String? = null,
    @SerialName("review_due_date") val reviewDueDate: String? = null,
) {
    /** Overlays the non-blank fields of the best-matching variant for [target]; returns this article if none matches. */
    fun applyingBestVariant(target: ContentVariantTarget): AppArticle {
        // When no variant is selected, the same instance comes back unchanged and nothing is
        // copied.
        val variant = variants.bestVariant(target) ?: return this
        // Id, meta, category, media and source fields always come from the base article. A blank
        // variant title keeps the base title, while a variant summary of "Short" replaces the base
        // summary.
        return copy(
            title = variant.title.ifBlank { title },
            summary = variant.summary.ifBlank { summary },
            body = variant.body.ifBlank { body },
            contentBlocks = variant.contentBlocks.ifEmpty { contentBlocks },
            primaryCTA = variant.cta ?: primaryCTA,
            reviewStatus = combinedReviewStatus(reviewStatus, variant.reviewStatus),
        )
    }
}
