package com.welrarix.axess.feature.info

import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.STICondition

// Arranging and deduplicating the Library.
object LibraryOrder {

    const val GUIDES = "guides"
    const val STAYING_SAFE = "staying-safe"
    const val STIS = "stis"

    // Slugs already covered elsewhere in the Library, so never listed as extras.
    val COVERED_SLUGS = setOf(
        "contraception-options",
        "emergency-contraception",
        "consent-and-boundaries",
        "support-services",
        "body-image-and-wellbeing",
        "how-to-take-a-self-swab",
        "condom-use-infographic",
        "testing-window-guide",
    )

    /**
     * Each contraception method is excluded under three slugs: its NHS path, its slug, and its
     * slug plus "-information".
     */
    private val METHOD_SLUGS = ContraceptionInformation.entries.flatMap {
        listOf(it.nhsPath, it.slug, "${it.slug}-information")
    }.toSet()

    // The content's categories, with Staying Safe moved to just before STIs
    // when it comes after them.
    fun categories(content: AxessContent): List<AxessContent.Category> {
        val list = content.categories.toMutableList()
        val stayingSafe = list.indexOfFirst { it.id == STAYING_SAFE }
        val stis = list.indexOfFirst { it.id == STIS }
        // The move happens only when both categories exist. Because STIs comes first, removing
        // Staying Safe leaves its index unchanged. For example, [stis, a, staying-safe] becomes
        // [staying-safe, stis, a].
        if (stayingSafe > stis && stis >= 0) {
            list.add(stis, list.removeAt(stayingSafe))
        }
        return list
    }

    // The CMS category id an article's library section corresponds to, if any.
    fun cmsCategory(article: AppArticle): String? = when (libraryCategory(article)) {
        LibraryCategory.CONTRACEPTION -> "contraception"
        LibraryCategory.STIS -> "stis"
        LibraryCategory.RELATIONSHIPS -> "relationships"
        LibraryCategory.WELLBEING -> "wellbeing"
        LibraryCategory.SUPPORT -> "support"
        // These sections map to no CMS category, so no article in them ever matches a categoryId.
        LibraryCategory.TRACKER_GUIDES, LibraryCategory.OTHER, LibraryCategory.ALL -> null
    }

    // CMS articles with no tile of their own — surfaced as extras in
    // their category.
    fun cmsExtras(articles: List<AppArticle>, content: AxessContent, categoryId: String?): List<AppArticle> {
        // A null category has no extras.
        if (categoryId == null) return emptyList()
        return articles.filter { article ->
            val slug = article.meta.slug ?: return@filter false
            // An extra must be in the category and not a fallback. It must also have no tile of
            // its own, be neither a covered nor a method slug, and have no title match.
            cmsCategory(article) == categoryId
            && article.id !in InfoViewModel.FALLBACK_ARTICLE_IDS
            && content.article(slug) == null
            && slug !in COVERED_SLUGS
            && slug !in METHOD_SLUGS
            && !covers(content.articles, article.patientTitle)
        }
    }

    // STI conditions not already covered by a CMS article in the STIs
    // category, matched by slug first, then by title.
    fun stiExtras(conditions: List<STICondition>, content: AxessContent): List<STICondition> {
        val cmsArticles = content.articlesIn(STIS)
        return conditions.filterNot { condition ->
            val slug = condition.meta.slug.orEmpty()
            // The slug is matched against an article id exactly, as "id-…" or as "…-id". For
            // example, "chlamydia-infection" matches "chlamydia". An empty slug skips this check
            // and is matched by title only.
            slug.isNotEmpty() && cmsArticles.any { article ->
                slug == article.id || slug.startsWith("${article.id}-") || slug.endsWith("-${article.id}")
            }
            || covers(cmsArticles, condition.title)
            || cmsArticles.any { sameTopic(it.title, condition.title) }
        }
    }

    /**
     * A match is a case-insensitive equal title, or the wanted title in parentheses, so "HIV" is
     * covered by "Human immunodeficiency virus (HIV)". A blank title never matches.
     */
    private fun covers(articles: List<AxessContent.Article>, title: String): Boolean =
        title.trim().lowercase().let { wanted ->
            wanted.isNotEmpty() && articles.any { it.title.lowercase() == wanted || "($wanted)" in it.title.lowercase() }
        }

    // "Contraceptive Sponge" ≈ "Contraceptive Sponge (under 40 years old)",
    // "Ectopic Pregnancy" ≈ "Help and Support with Ectopic Pregnancy".
    // Titles are tokenised and one's words must all appear in the other,
    // after dropping stopwords and single-character words.
    private val STOP = setOf("the", "and", "on", "of", "to", "your", "a", "is", "it")

    /**
     * Splitting is done on anything but a-z and 0-9, so accented letters split words.
     */
    private fun words(text: String): Set<String> =
        text.lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 2 && it !in STOP }
            .toSet()

    fun sameTopic(a: String, b: String): Boolean {
        val (wa, wb) = words(a) to words(b)
        // An empty word set would be contained in every set, so it never counts as a match.
        if (wa.isEmpty() || wb.isEmpty()) return false
        return wa.containsAll(wb) || wb.containsAll(wa)
    }
}
