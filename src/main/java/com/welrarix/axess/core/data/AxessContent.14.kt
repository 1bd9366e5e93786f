package com.welrarix.axess.core.data

import java.io.IOException

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AxessContent(val schema: String, val help: Help, val dci: Dci, val so: So, val cpam: Cpam, val tsa: Tsa) {
    @Serializable
    data class Unsure(val id: String, val title: String, val text: String, val link: Link)

    @Serializable
    data class Urgent(val id: String, val text: String, val link: Link)

    companion object {
        private val json =
            Json {
                // Any undeclared key fails decoding, so content with extra fields is rejected, not
                // trimmed.
                ignoreUnknownKeys = false
            }

        // Reads the bundled app content and rejects it unless its schema is an axess-content one.
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            // Every decode error surfaces as IOException, the declared throw.
            val content = try {
                json.decodeFromString<AxessContent>(raw)
            } catch (e: Exception) {
                throw IOException("The bundled app content could not be read.", e)
            }
            // Runs only after a full decode; a differently shaped file fails as unreadable first.
            if (!content.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }
}
