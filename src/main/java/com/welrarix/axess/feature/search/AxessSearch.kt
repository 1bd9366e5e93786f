package com.welrarix.axess.feature.search

import com.welrarix.axess.core.data.AxessContent

/**
 * The search engine, kept apart from the screen so the matching is pure logic. An empty query
 * returns no results.
 *
 * Matching is forgiving: the query is trimmed and lower-cased, common spoken words are mapped to
 * the words the content actually uses ("morning after pill" → "emergency contraception"), a text
 * matches when it contains the whole query or every meaningful word of it, and tool keywords are
 * matched by prefix so a partial word still finds its tool.
 */
object AxessSearch {

    data class Tool(val id: String, val words: String, val route: String)

    data class Results(
        val tools: List<Tool> = emptyList(),
        val methods: List<AxessContent.Method> = emptyList(),
        val articles: List<AxessContent.Article> = emptyList(),
        val contacts: List<AxessContent.Contact> = emptyList(),
        val clinics: List<ClinicItem> = emptyList(),
        val cmsArticles: List<CmsItem> = emptyList(),
        val conditions: List<CmsItem> = emptyList(),
    ) {
        val total: Int get() =
            tools.size + methods.size + articles.size + contacts.size + clinics.size + cmsArticles.size + conditions.size
    }

    data class ClinicItem(val id: Int, val name: String, val region: String, val postcode: String)

    data class CmsItem(val id: Int, val title: String, val summary: String)

    /** Suggested queries. */
    val SUGGESTIONS = listOf("missed pill", "discharge", "emergency contraception", "PrEP", "under 16")

    /** The static tools, each with the keywords it is found by and the route it opens. */
    val TOOLS = listOf(
        Tool("calendar", "period bleeding pain mood cycle log", "calendar"),
        Tool("contraception", "pill injection implant coil patch ring reminder", "contraception"),
        Tool("diary", "partner condom test reminder", "diary"),
        Tool("lasttest", "last sti test result", "diary"),
        Tool("prep", "prep hiv", "prep"),
        Tool("symptoms", "discharge pain itch sore lump bleeding", "symptom-checker"),
        Tool("clinics", "clinic opening times address map walk-in", "services"),
        Tool("services", "book appointment pharmacy", "services-overview"),
    )

    /** Common spoken words mapped onto the ones the content uses. */
    val SYNONYMS: List<Pair<Regex, String>> = listOf(
        Regex("morning.?after|plan b|emergency pill") to "emergency contraception",
        Regex("period") to "bleeding",
        Regex("depo|sayana|jab") to "injection",
        Regex("\\biu[ds]\\b|coil") to "coil",
        Regex("\\bpee\\b") to "wee",
        Regex("hiv") to "hiv",
    )

    private val STOP_WORDS = setOf("the", "and", "for", "with", "how", "what", "my", "can", "you", "your", "about")

    /**
     * The first matching synonym replaces the whole query, not just the matched word, so "when is
     * my period due" becomes "bleeding". Order matters when a query matches more than one pattern.
     */
    fun term(query: String): String {
        val q = query.trim().lowercase()
        return SYNONYMS.firstOrNull { (re, _) -> re.containsMatchIn(q) }?.second ?: q
    }

    /**
     * Joined with spaces so adjacent fields never run together into false matches. Lower-cased to
     * match the query's case.
     */
    fun methodText(m: AxessContent.Method): String = buildList {
        add(m.name); add(m.short)
        addAll(m.about.lines.map { it.text })
        m.help?.let { h ->
            add(h.title); h.intro?.let(::add)
            h.cards.forEach { c -> add(c.title); addAll(c.steps.map { it.text }); c.urgent?.let { add(it.text) }; c.link?.let { add(it.label) } }
        }
        m.unsure?.let { add(it.title); add(it.text); add(it.link.label) }
        m.selfInjection?.let { add(it.label) }
    }.joinToString(" ").lowercase()

    /**
     * The whole-query substring check comes first. The every-word fallback applies only to queries
     * with two or more meaningful words; a single word would just repeat the substring check.
     */
    private fun has(query: String, words: List<String>, text: String?): Boolean {
        if (text == null) return false
        val t = text.lowercase()
        if (t.contains(query)) return true
        return words.size > 1 && words.all { t.contains(it) }
    }

    /**
     * @param toolTitle resolves a tool to its heading; defaults to the tool id
     * @param clinics clinics to search by name, region and postcode
     * @param cmsArticles articles ([CmsItem]) to search by title and summary
     * @param conditions conditions ([CmsItem]) to search by title and summary
     */
    fun search(
        query: String,
        content: AxessContent,
        clinics: List<ClinicItem>,
        cmsArticles: List<CmsItem> = emptyList(),
        conditions: List<CmsItem> = emptyList(),
        toolTitle: (Tool) -> String = { it.id },
    ): Results {
        val q = term(query)
        // A whitespace-only query trims to empty and returns nothing.
        if (q.isEmpty()) return Results() // empty → nothing, not everything
        // Words of two letters or fewer and stop words are dropped, so "pill for under 16" gives
        // ["pill", "under"]. A query of only such words, like "my", still matches by substring but
        // finds no tool keywords.
        val words = q.split(" ").filter { it.length > 2 && it !in STOP_WORDS }

        // Tool keywords match by prefix, so "cond" finds the diary through "condom".
        fun matchSet(set: String) = words.any { w -> set.split(" ").any { it.startsWith(w) } }

        fun match(haystack: String?, words: List<String>): Boolean = has(q, words, haystack)

        return Results(
            tools = TOOLS.filter { match(toolTitle(it), words) || matchSet(it.words) },
            methods = content.methods.filter { match(methodText(it), words) },
            articles = content.articles.filter {
                val blob = buildList {
                    add(it.title); add(it.summary)
                    it.sections.forEach { s -> addAll(s.lines.map { l -> l.text }) }
                }.joinToString(" ")
                match(blob, words)
            },
            contacts = content.contacts.flatMap { it.items }
                .filter { match(it.name, words) || match(it.line, words) },
            clinics = clinics.filter { match(it.name, words) || match(it.region, words) || match(it.postcode, words) },
            cmsArticles = cmsArticles.filter { match(it.title, words) || match(it.summary, words) },
            conditions = conditions.filter { match(it.title, words) || match(it.summary, words) },
        )
    }
}
