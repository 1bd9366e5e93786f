package com.welrarix.axess.core.data

import java.io.IOException

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AxessContent(val schema: String, val pen: Pen, val method: Method, val phone: Phone = Phone()) {
    @Serializable
    data class Phone(val appointments: String = "")

    @Serializable
    data class Method(
        val id: String,
        val name: String,
        val short: String,
        val art: String? = null,
        val tone: String = "",
        val tracker: String,
        val source: String = "",
        val more: Link,
        val justStarted: JustStarted? = null,
        val about: Lines,
        val ways: Lines? = null,
        val help: Help? = null,
        val unsure: Unsure? = null,
        val threadCheck: ThreadCheck? = null,
        val selfInjection: SelfInjection? = null,
        val states: InjectionStates? = null,
        val texts: Map<String, String> = emptyMap(),
    )

    companion object {
        private val json =
            Json {
                // Keys this model lacks are skipped instead of failing the decode, so content may
                // carry extra fields.
                ignoreUnknownKeys = true
            }

        fun decode(raw: String): AxessContent =
            try {
                json.decodeFromString<AxessContent>(raw)
            } catch (error: Exception) {
                // Any parse failure, including a missing required field such as method.more,
                // reaches callers as an IOException with the original cause attached.
                throw IOException("The bundled app content could not be read.", error)
            }.also { content ->
                // Only content written for this app's schema family is accepted.
                if (!content.schema.startsWith("axess-content/")) {
                    throw IOException("Unknown app content schema ${content.schema}")
                }
            }
    }
}
