package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable

@Serializable
data class AxessContent(
    val schema: String,
) {
    companion object {
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            // Any parse failure, including a missing schema field, is rethrown as IOException with
            // the cause kept, so callers handle one exception type.
            val content = try {
                json.decodeFromString<AxessContent>(raw)
            } catch (error: Exception) {
                throw IOException("The bundled app content could not be read.", error)
            }
            // Only content declaring an axess-content schema is accepted.
            if (!content.schema.startsWith("axess-content/")) {
                // Only the prefix is checked, so any version text after the slash passes, even
                // none.
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }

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

    @Serializable
    data class Show(
        val miniPillHours: Int? = null,
    )
}
