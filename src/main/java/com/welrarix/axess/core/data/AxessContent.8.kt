package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable

@Serializable
data class AxessContent(
    val schema: String,
    val version: Int,
    val emergency: Emergency,
    val nav: Nav,
    val justStarted: JustStarted,
    val settings: Settings,
    val actions: Actions
) {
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

    companion object {
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val content = try {
                json.decodeFromString(serializer(), raw)
            } catch (cause: Exception) {
                // Any decoding failure, such as malformed JSON or a missing field, is rethrown as
                // IOException with the original cause, so callers catch only one exception type.
                throw IOException("The bundled app content could not be read.", cause)
            }

            // Only content written for this app's schema family is accepted.
            if (!content.schema.startsWith("axess-content/")) {
                // Only the prefix is checked, so any suffix after the slash passes.
                throw IOException("Unknown app content schema ${content.schema}")
            }

            return content
        }
    }
}
