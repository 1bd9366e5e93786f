package com.welrarix.axess.feature.info

import com.welrarix.axess.core.model.AppArticle

// Slugs of the articles filed under the tracker guides, whatever their CMS category.
val trackerGuideSlugs = setOf(
    "period-tracker-guide",
    "flow-and-pain-guide",
    "symptom-guide",
    "coc-pill-guide",
    "pop-pill-guide",
    "patch-guide",
    "ring-guide",
    "depo-injection-guide",
    "prep-guide",
    "thread-check-guide",
    "sex-diary-guide",
)

// Maps a CMS article to a library section. A tracker guide is filed by slug;
// otherwise the first recognised category (content category, then category) decides.
fun libraryCategory(article: AppArticle): LibraryCategory {
    // An article without a slug can never be a tracker guide, so only its categories decide.
    val slug = article.meta.slug ?: ""
    if (slug in trackerGuideSlugs) return LibraryCategory.TRACKER_GUIDES
    // The content category slug is tried before the plain category, and null ones are dropped. An
    // unrecognised value yields null, so the next one is tried. "resources" yields OTHER, which
    // stops the search. If nothing is recognised, the result is OTHER.
    return listOfNotNull(article.contentCategory?.slug, article.category).firstNotNullOfOrNull {
        when (it) {
            "contraception" -> LibraryCategory.CONTRACEPTION
            "sti", "stis" -> LibraryCategory.STIS
            "relationships" -> LibraryCategory.RELATIONSHIPS
            "wellbeing" -> LibraryCategory.WELLBEING
            "support" -> LibraryCategory.SUPPORT
            "tracking", "tracker_guides", "tracker-guides" -> LibraryCategory.TRACKER_GUIDES
            "resources", "resource" -> LibraryCategory.OTHER // generic buckets end the search
            else -> null
        }
    } ?: LibraryCategory.OTHER
}

// The article's patient-facing title; the thread-check guide's title is
// corrected here, keyed by slug.
val AppArticle.patientTitle: String
    get() = if (meta.slug == "thread-check-guide") "Copper and hormonal coil thread-check guide" else title
