package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable

@Serializable
data class AxessContent(
    /** The phone content. */
    val phone: Phone,
) {
    @Serializable
    data class ContactGroup(
        val id: String,
        val title: String,
        val items: List<Contact>,
    )

    /**
     * Omitted channels default to null, line to empty, needsApproval to false.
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

    companion object {
        /** Reads app content and checks that its schema is an axess-content schema. */
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val decoded =
                try {
                    // Any parse failure is rewrapped as IOException, keeping the cause, so callers
                    // catch one type.
                    json.decodeFromString(serializer(), raw)
                } catch (error: Exception) {
                    throw IOException("The bundled app content could not be read.", error)
                }
            // Content that parses is still rejected unless its schema starts with
            // "axess-content/".
            if (!decoded.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${decoded.schema}")
            }
            return decoded
        }
    }
}
