package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app content file. [decode] only accepts content whose schema starts with
 * "axess-content/".
 */
@Serializable
class AxessContent private constructor(
    @SerialName("schema") val schema: String,
) {
    companion object {
        /** Parses [raw]; any parse failure or unknown schema is reported as an [IOException]. */
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val content = try {
                json.decodeFromString<AxessContent>(raw)
            } catch (e: Exception) {
                // Every parse failure becomes an IOException, so callers handle one exception
                // type.
                throw IOException("The bundled app content could not be read.", e)
            }
            // The schema check runs only after a successful parse.
            if (!content.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }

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
            val only = show?.miniPillHours
            // A card with no show rule, or a rule without miniPillHours, shows for every value;
            // otherwise it needs an exact match, so a rule of 24 shows for 24 but not 12.
            return only == null || only == miniPillHours
        }
    }

}
