/*
 * Turns CMS content models into the parts the info screens show and the text they search. Each
 * content block's type string picks how it becomes CMSContentPart entries with an optional
 * heading, text and link, and patientText pulls readable strings out of any JSON value. Search
 * text for articles and conditions joins their own fields with those block parts, then
 * patientSearchText strips HTML and decodes entities. Call-to-action URLs and condition links are
 * vetted through CMSLink before use.
 */
package com.welrarix.axess.feature.info

import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.AppCallToAction
import com.welrarix.axess.core.model.AppContentBlock
import com.welrarix.axess.core.model.STICondition

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A URL accepted by safeUrl wins even when appRoute is set; otherwise a non-blank appRoute is used
 * only if the caller has a route handler, and anything else falls back to Help, so url
 * "javascript:x" with appRoute "clinics" and no handler gives Help.
 */
fun AppCallToAction.destination(hasRouteHandler: Boolean): CMSCTADestination {
    // safeUrl also accepts tel: numbers, so External can carry a phone link.
    val safe = CMSLink.safeUrl(url)
    return when {
        safe != null -> CMSCTADestination.External(safe)
        !appRoute.isNullOrBlank() && hasRouteHandler -> CMSCTADestination.Route(appRoute)
        else -> CMSCTADestination.Help
    }
}

val AppContentBlock.presentation: List<CMSContentPart>
    get() = when (type) {
        "service_signpost" -> buildList {
            add(CMSContentPart(heading = field("title"), text = field("description")))
            field("url")?.takeIf(String::isNotBlank)?.let {
                add(CMSContentPart(text = it, link = it))
            }
            field("phone")?.takeIf(String::isNotBlank)?.let {
                // The shown text keeps the original value, so "0123 456" displays as is but links
                // to "tel:0123 456".
                val number = if (it.startsWith("tel:", ignoreCase = true)) it else "tel:$it"
                add(CMSContentPart(text = it, link = number))
            }
        }
        "bullet_list", "step_list" -> {
            // A non-array value becomes a single item, so step_list ["Rest", "Drink"] gives "1.
            // Rest" and "2. Drink".
            val items = (value as? JsonArray)?.map(::patientText) ?: listOf(patientText(value))
            items.mapIndexed { index, item ->
                CMSContentPart(text = "${if (type == "step_list") "${index + 1}." else "•"} $item")
            }
        }
        "key_fact", "warning_callout" -> listOf(CMSContentPart(heading = field("title").ifBlank {
            // Only warning callouts get a default heading; a key fact with a blank title keeps an
            // empty heading.
            if (type == "warning_callout") "Important" else ""
        }, text = field("text")))
        "myth_fact" -> listOf(CMSContentPart(heading = "Myth", text = field("myth")), CMSContentPart(heading = "Fact", text = field("fact")))
        "related_link" -> listOf(CMSContentPart(text = field("label").ifBlank { field("url") }, link = field("url")))
        // Metadata blocks are not patient-facing content and are not rendered.
        "source_import", "provenance", "source_notes", "review_metadata" -> emptyList()
        else -> listOf(CMSContentPart(text = patientText(value)))
    }

/**
 * Numbers and booleans give empty text, and objects keep only the listed keys in entry order, so
 * {"title":"A","id":5,"items":["b","c"]} gives "A\nb\nc".
 */
private fun patientText(element: JsonElement): String = when (element) {
    JsonNull -> ""
    is JsonPrimitive -> if (element.isString) element.content else ""
    is JsonArray -> element.joinToString("\n", transform = ::patientText)
    is JsonObject -> element.entries
        .filter { it.key in setOf("title", "heading", "text", "description", "details", "items", "label", "myth", "fact") }
        .joinToString("\n") { patientText(it.value) }
}

fun patientSearchText(raw: String): String {
    fun codePoint(match: MatchResult): String? {
        val digits = match.groupValues[1]
        // A leading x marks hexadecimal, so &#x41; and &#65; both give A. Digits too large for Int
        // give null and become a space.
        val value = if (digits.startsWith("x")) digits.drop(1).toIntOrNull(16) else digits.toIntOrNull()
        // Values outside the Unicode range, such as &#x110000;, fail isValidCodePoint;
        // supplementary code points become a surrogate pair.
        return value?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) }
    }
    // Tags are stripped before entities are decoded, so an encoded &lt;b&gt; survives as literal
    // text instead of being removed as a tag.
    return raw
        // Drop executable or style bodies entirely instead of leaving source text behind tags.
        .replace(Regex("<(script|style)[^>]*>.*?</\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), " ")
        .replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), " ")
        .replace(Regex("</?[A-Za-z][^>]*>"), " ")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&#39;", "'")
        // Decode numeric character references; invalid code points become a space.
        .replace(Regex("&#(x[0-9a-fA-F]+|[0-9]+);")) { codePoint(it) ?: " " }
        .replace(Regex("\\s+"), " ")
        .trim()
}

private fun List<AppContentBlock>.patientSearchParts(): List<String?> = flatMap { block ->
    block.presentation.flatMap {
        // Text equal to its link is left out, so a signpost's bare URL part is not searchable,
        // while its phone part stays because its link has the tel: prefix.
        listOf(it.heading, if (it.text == it.link) "" else it.text)
    }
}

/**
 * Parts are joined with newlines, and patientSearchText then collapses every whitespace run to one
 * space.
 */
val AppArticle.searchText: String
    get() = patientSearchText(
        (listOf(
            patientTitle,
            summary,
            body,
            primaryCTA?.label.orEmpty()
        ) + contentBlocks.patientSearchParts()).joinToString("\n")
    )

val STICondition.searchText: String
    get() = patientSearchText(
        (listOf(
            title,
            summary,
            body,
            testing,
            treatment,
            primaryCTA?.label.orEmpty()
        ) + symptoms + spreadsThrough + doesNotSpread + contentBlocks.patientSearchParts()).joinToString("\n")
    )

val AppArticle.isEmergencyContraception: Boolean get() = meta.slug == "emergency-contraception"

/**
 * Only the emergency contraception article gets this fixed finder link; every other article gets
 * null.
 */
val AppArticle.emergencyFinderCTA: AppCallToAction? get() = if (isEmergencyContraception) AppCallToAction(
        label = "Find emergency contraception",
        url = "https://www.nhs.uk/service-search/sexual-health-services/find-emergency-contraception/"
    ) else null

/**
 * A source URL with a non-root path is preferred; otherwise the slug is mapped to a fixed NHS
 * page, and unknown slugs give null.
 */
val STICondition.moreInfoUrl: String? get() = CMSLink.conditionUrl(meta.slug, sourceUrl)
