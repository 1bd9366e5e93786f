package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AxessContent(
    val schema: String,
    val help: Help,
    val emergency: Emergency,
) {
    fun localized(languageCode: String): AxessContent {
        val localizedHelp = help.localized(languageCode)
        return if (localizedHelp === help) this else copy(help = localizedHelp)
    }

    @Serializable
    data class Help(
        val title: String,
        val intro: String? = null,
        val cards: List<HelpCard>,
    ) {
        fun localized(languageCode: String): Help = copy(cards = cards.map { it.localized(languageCode) })
    }

    @Serializable
    data class HelpCard(
        val id: String,
        val title: String,
        val body: String,
        val criticality: String,
        val tags: List<String> = emptyList(),
        val links: List<String> = emptyList(),
        val locales: Map<String, Locale> = emptyMap(),
    ) {
        @Serializable
        data class Locale(
            val title: String? = null,
            val body: String? = null,
        )

        fun localized(languageCode: String): HelpCard {
            /**
             * With no entry for the language, the same card is returned unchanged.
             */
            val localization = locales[languageCode] ?: return this
            /**
             * Each field falls back on its own, so a locale may override only the title or only
             * the body.
             */
            return copy(
                title = localization.title ?: title,
                body = localization.body ?: body,
            )
        }
    }

    @Serializable
    data class Emergency(
        val id: String,
        val title: String,
        val text: String,
        val article: String,
    )

    companion object {
        fun decode(raw: String): AxessContent {
            val decoded = try {
                json.decodeFromString(serializer(), raw)
            } catch (exception: Exception) {
                // Every parse or shape failure surfaces as IOException, with the original
                // exception kept as the cause.
                throw IOException("The bundled app content could not be read.", exception)
            }
            // Only the prefix is checked, so any version after the slash is accepted.
            if (!decoded.schema.startsWith("axess-content/")) throw IOException("Unknown app content schema ${decoded.schema}")
            return decoded
        }

        private val json = Json {
            // Any unrecognised key in the content fails decoding.
            ignoreUnknownKeys = false
            // Missing nullable properties decode as null.
            explicitNulls = false
        }
    }
}
