package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable

@Serializable
data class AxessContent(
    val schema: String,
) {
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

    companion object {
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val content = try {
                json.decodeFromString(serializer(), raw)
            } catch (error: Exception) {
                throw IOException("The bundled app content could not be read.", error)
            }
            // Parsing accepts any schema string, so only values starting with "axess-content/"
            // pass; anything else also fails as IOException.
            if (!content.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }
}
