/*
 * Holds helpers that flatten JSON content into text, pick the best-matching content variant for a
 * target, and merge review statuses. JsonNull must be tested before JsonPrimitive, because it is
 * itself a JsonPrimitive whose content would otherwise give the text "null".
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Flattens this JSON tree into plain text, joining the non-blank text of
 * every nested value with line breaks.
 */
fun JsonElement.contentText(): String = when (this) {
    JsonNull -> ""
    is JsonPrimitive -> content
    is JsonArray -> map { it.contentText() }
        .filterNot(String::isBlank)
        .joinToString(separator = "\n")
    is JsonObject -> values.map { it.contentText() }
        .filterNot(String::isBlank)
        .joinToString(separator = "\n")
}

/**
 * Only variants matching the target count; the highest specificity wins, ties go to the lowest
 * priority, and the result is null when nothing matches.
 */
internal fun List<AppContentVariant>.bestVariant(
    target: ContentVariantTarget,
): AppContentVariant? = filter { it.matches(target) }
    .sortedWith(
        compareByDescending<AppContentVariant> { it.specificity }
            .thenBy { it.priority }
    )
    .firstOrNull()

/**
 * Returns "Base: approved; variant: not supplied" for base "approved" and variant null; two nulls
 * return null.
 */
internal fun combinedReviewStatus(base: String?, variant: String?): String? =
    if (base == variant) base
    else "Base: ${base ?: "not supplied"}; variant: ${variant ?: "not supplied"}"
