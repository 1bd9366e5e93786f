/*
 * Models the app's content document as a tree of kotlinx.serialization data classes and turns raw
 * JSON into that tree through decode. Decoding uses one shared Json instance that skips unknown
 * keys, wraps any parse failure in an IOException, and then rejects a document whose schema lacks
 * the expected prefix. Root lookups scan their lists in order and return the first match, so a
 * duplicate id hides later entries. link and Method.text return an empty string for a missing key
 * rather than null.
 */
package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// ── the document ─────────────────────────────────────────────────────────────

@Serializable
data class AxessContent(
    /** `axess-content/N`. Any version under the `axess-content/` prefix is accepted. */
    val schema: String,
    val updated: String = "",
    /** Named links, looked up by key. */
    val links: Map<String, String> = emptyMap(),
    val phone: Phone = Phone(),
    val emergency: Emergency,
    val methods: List<Method>,
    val categories: List<Category> = emptyList(),
    val articles: List<Article> = emptyList(),
    val contacts: List<ContactGroup> = emptyList(),
) {
    /** The method with this id, or null if the registry doesn't carry it. */
    fun method(id: String): Method? = methods.firstOrNull { it.id == id }

    /** The method with the id of this [AxessMethod], or null if the registry doesn't carry it. */
    fun method(id: AxessMethod): Method? = method(id.id)

    /** The article with this id, or null. */
    fun article(id: String): Article? = articles.firstOrNull { it.id == id }

    /** The category with this id. */
    fun category(id: String): Category? = categories.firstOrNull { it.id == id }

    /** The articles in one category, in list order. */
    fun articlesIn(categoryId: String): List<Article> =
        articles.filter { it.category == categoryId }

    /** A named link, or `""` if absent. */
    fun link(key: String): String = links[key] ?: ""

    // ── nested types ─────────────────────────────────────────────────────────────

    @Serializable
    data class Article(
        val id: String,
        val category: String,
        val title: String,
        val summary: String,
        val art: String? = null,
        val sections: List<Section> = emptyList(),
        val actions: List<String> = emptyList(),
        val source: String = "",
        val more: Link? = null,
        val pending: String? = null,
    )

    /**
     * tone falls back to "lilac" when absent, the same default Method uses; articlesIn links
     * articles here by matching Article.category to id.
     */
    @Serializable
    data class Category(
        val id: String,
        val title: String,
        val line: String = "",
        val art: String? = null,
        val tone: String = "lilac",
    )

    /**
     * items has no default, so a group without it fails the whole decode.
     */
    @Serializable
    data class ContactGroup(
        val id: String,
        val title: String,
        val items: List<Contact>,
    )

    /**
     * Only id and name are required; every way of reaching the contact is optional, and
     * needsApproval is false unless the document sets it.
     */
    @Serializable
    data class Contact(
        val id: String,
        val name: String,
        val line: String = "",
        val phone: String? = null,
        val sms: String? = null,
        val url: String? = null,
        val area: String? = null,
        val needsApproval: Boolean = false,
    )

    @Serializable
    data class Help(
        val title: String,
        val intro: String? = null,
        val cards: List<HelpCard>,
    )

    /**
     * Each SerialName repeats the property name, so the JSON keys stay fixed even if a property is
     * renamed.
     */
    @Serializable
    data class HelpCard(
        @SerialName("id") val id: String,
        @SerialName("title") val title: String,
        @SerialName("steps") val steps: List<Line>,
        @SerialName("urgent") val urgent: Urgent? = null,
        @SerialName("link") val link: Link? = null,
        @SerialName("show") val show: Show? = null,
    ) {
        /** whether this card shows at a mini pill of [miniPillHours]. */
        fun showsFor(miniPillHours: Int): Boolean {
            // This is null when the card has no show block or the block leaves miniPillHours out.
            val only = show?.miniPillHours
            // null matches any value; otherwise the match must be exact, e.g. a card limited to 3
            // shows for 3 but not for 12.
            return only == null || only == miniPillHours
        }
    }

    /**
     * Emergency has no default on the root, so a document without it cannot be decoded.
     */
    @Serializable
    data class Emergency(
        val id: String,
        val title: String,
        val text: String,
        val article: String,
    )

    /** One text per injection status. */
    @Serializable
    data class InjectionStates(
        /** The order in which the states are listed; empty when the content gives none. */
        val order: List<String> = emptyList(),
        val started: StateText,
        val fine: StateText,
        val soon: StateText,
        val due: StateText,
        val late: StateText,
    ) {
        /**
         * The mapping never reads order, so order only affects how callers list the states, not
         * which text a status gets.
         */
        fun of(status: InjectionStatus): StateText = when (status) {
            InjectionStatus.STARTED -> started
            InjectionStatus.FINE -> fine
            InjectionStatus.SOON -> soon
            InjectionStatus.DUE -> due
            InjectionStatus.LATE -> late
        }

    }

    @Serializable
    data class Line(
        val id: String,
        val text: String
    )

    @Serializable
    data class JustStarted(
        val id: String,
        val title: String,
        val text: String,
        val action: String? = null,
        val pending: String? = null
    )

    /**
     * Only title and lines are required here; pending and link may be left out.
     */
    @Serializable data class Lines(val title: String, val lines: List<Line>, val pending: String? = null, val link: Link? = null)
    /**
     * Only label is required, so a Link may carry a url, an article id, both or neither.
     */
    @Serializable data class Link(val id: String? = null, val label: String, val url: String? = null, val article: String? = null, val pending: String? = null)

    /**
     * One method entry. [texts] holds the entry's own reader-facing strings,
     * looked up by key through [text].
     */
    @Serializable
    data class Method(
        val id: String,
        val name: String,
        val short: String,
        val art: String? = null,
        val tone: String = "lilac",
        val tracker: String,
        val source: String = "",
        val more: Link,
        val justStarted: JustStarted? = null,
        val about: Lines,
        val ways: Lines? = null,
        val help: Help? = null,
        val unsure: Unsure? = null,
        val threadCheck: ThreadCheck? = null,
        val selfInjection: SelfInjection? = null,
        val states: InjectionStates? = null,
        val texts: Map<String, String> = emptyMap(),
    ) {
        /** The reader-facing string [key], or "" if absent. */
        fun text(key: String): String = texts[key].orEmpty()
    }

    /**
     * The root defaults to Phone(), so a document may omit phone and get an empty appointments
     * string.
     */
    @Serializable
    data class Phone(val appointments: String = "")

    @Serializable
    data class Section(
        val id: String,
        val heading: String? = null,
        val lines: List<Line>,
    )

    @Serializable
    data class SelfInjection(
        val id: String,
        val label: String,
        val url: String,
    )

    /**
     * A Show without miniPillHours behaves like no Show at all in showsFor.
     */
    @Serializable
    data class Show(
        val miniPillHours: Int? = null,
    )

    @Serializable
    data class StateText(val label: String, val title: String, val text: String)

    @Serializable
    data class ThreadCheck(
        val title: String,
        val intro: String,
        val lines: List<Line>,
        val different: String,
        val pregnant: String,
        val okNote: String,
    )

    @Serializable
    data class Unsure(val id: String, val title: String, val text: String, val link: Link)

    @Serializable
    data class Urgent(val id: String, val text: String, val link: Link)

    companion object {
        /**
         * decode only checks the prefix, so a document declaring axess-content/2 still passes even
         * though it differs from this value.
         */
        const val SCHEMA = "axess-content/1"
        const val ASSET = "axess_content.json"

        const val EC_ARTICLE = "emergency-contraception"

        /**
         * Skipping unknown keys lets documents with extra fields decode, while missing required
         * fields or wrong types still throw.
         */
        private val json = Json { ignoreUnknownKeys = true }

        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val content = try {
                json.decodeFromString(serializer(), raw)
            } catch (e: Exception) {
                // Any decoding failure is rethrown as an IOException, with the original exception
                // kept as its cause.
                throw IOException("The bundled app content could not be read.", e)
            }
            // This check runs only after a full decode, and schema has no default, so a document
            // without it fails in the step above instead.
            if (!content.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }
}
