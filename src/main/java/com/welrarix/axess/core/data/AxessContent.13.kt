package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class AxessContent(val schema: String) {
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


    companion object {
        // Parses the bundled content and rejects anything outside the axess-content schema family.
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val content = try {
                json.decodeFromString<AxessContent>(raw)
            } catch (cause: Exception) {
                throw IOException("The bundled app content could not be read.", cause)
            }
            // Only the prefix is checked, so any version under "axess-content/" passes, while an
            // empty or foreign schema string is rejected here.
            if (content.schema.startsWith("axess-content/").not()) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }
}
