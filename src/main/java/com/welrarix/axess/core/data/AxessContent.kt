package com.welrarix.axess.core.data

import java.io.IOException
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


    companion object {
        const val SCHEMA = "axess-content/1"
        const val ASSET = "axess_content.json"

        const val EC_ARTICLE = "emergency-contraception"

        /**
         * Unknown keys are skipped so documents with extra fields still decode; a missing schema,
         * emergency or methods still fails.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Declared so Java callers see the checked IOException.
         */
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val content = try {
                json.decodeFromString(serializer(), raw)
            } catch (e: Exception) {
                // Every decode failure, malformed JSON or missing required field, surfaces as one
                // IOException with the original cause attached.
                throw IOException("The bundled app content could not be read.", e)
            }
            // Only the prefix is checked, so "axess-content/2" decodes too; the exact value of
            // SCHEMA is never compared here.
            if (!content.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }
}
