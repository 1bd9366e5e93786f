/*
 * Loads a fixed set of review articles, STI conditions and support services from a JSON classpath
 * resource. load reads the resource text and passes it to decode, which parses it and checks the
 * schema version, exact list sizes and each record's fields. Every failure is raised as an
 * IOException built by invalid, so callers handle one exception type.
 */
package com.welrarix.axess.core.data

import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.STICondition
import com.welrarix.axess.core.model.WagtailMeta
import com.welrarix.axess.feature.support.SupportService
import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Internal-review content fixture, read from a bundled resource and validated before use.
 */
@Serializable
internal data class ReviewContentBundle(
    @SerialName("schema_version") val schemaVersion: Int,
    val articles: List<AppArticle>,
    val conditions: List<STICondition>,
    @SerialName("support_services") val supportServices: List<SupportService>,
) {
    companion object {
        const val RESOURCE: String = "review_content_bundle.json"
        /**
         * Unknown JSON keys are skipped, so extra fields in the resource do not fail parsing.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun load(): ReviewContentBundle {
            // The leading slash resolves the name from the classpath root rather than relative to
            // this class's package.
            val resource = ReviewContentBundle::class.java.getResourceAsStream("/$RESOURCE")
                ?: throw IOException(
                    "The internal-review content bundle is missing. Live content was not substituted.",
                )
            return decode(resource.bufferedReader().use { it.readText() })
        }

        @Throws(IOException::class)
        fun decode(raw: String): ReviewContentBundle {
            val bundle = try {
                json.decodeFromString<ReviewContentBundle>(raw)
            } catch (exception: kotlinx.serialization.SerializationException) {
                throw invalid(exception)
            }
            // These sets are shared by the article and condition checks. Because the checks in
            // validPage short-circuit, an id is recorded only if it is negative and a slug only if
            // it is non-blank. A repeated value makes add return false.
            val ids = mutableSetOf<Int>()
            val slugs = mutableSetOf<String>()
            // Review pages use negative ids; ids and slugs must be unique across articles and conditions.
            fun validPage(id: Int, meta: WagtailMeta, type: String): Boolean =
                id < 0 && ids.add(id) && !meta.slug.isNullOrBlank() && slugs.add(meta.slug) && meta.type == type
            // The counts are exact, so a bundle with 37 or 39 articles is rejected just like one
            // with a wrong schema version.
            if (bundle.schemaVersion != 1 || bundle.articles.size != 38 || bundle.conditions.size != 9 ||
                bundle.supportServices.size != 10) throw invalid()
            // An article may have an empty body if it has content blocks, but its source notes and
            // reviewer fields must be absent.
            bundle.articles.forEach { article ->
                if (!validPage(article.id, article.meta, "axess_app.AppArticlePage") ||
                    article.title.isBlank() || article.summary.isBlank() ||
                    article.category.isBlank() || (article.body.isBlank() && article.contentBlocks.isEmpty()) ||
                    article.contentCategory?.slug.isNullOrBlank() || article.contentCategory?.label.isNullOrBlank() ||
                    article.sourceNotes != null || article.clinicalReviewedBy != null) throw invalid()
            }
            bundle.conditions.forEach { condition ->
                if (!validPage(condition.id, condition.meta, "axess_app.STIConditionPage") ||
                    condition.title.isBlank() || condition.summary.isBlank() || condition.testing.isBlank() ||
                    condition.treatment.isBlank() || condition.contentBlocks.isEmpty() ||
                    condition.contentCategory?.slug.isNullOrBlank() || condition.contentCategory?.label.isNullOrBlank() ||
                    condition.sourceNotes != null || condition.clinicalReviewedBy != null) throw invalid()
            }
            // Service slugs are checked in their own set, so a service may reuse a page slug. Each
            // service needs a website or phone link.
            val serviceSlugs = mutableSetOf<String>()
            bundle.supportServices.forEach { service ->
                if (service.slug.isBlank() || !serviceSlugs.add(service.slug) || service.name.isBlank() ||
                    service.summary.isBlank() || (service.websiteUrl == null && service.phoneUrl == null)
                ) throw invalid()
            }
            return bundle
        }

        private fun invalid(cause: Throwable? = null): IOException = IOException(
            "The internal-review content bundle could not be read or is incomplete. Live content was not substituted.",
            cause,
        )
    }
}
