package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable

@Serializable
data class AxessContent(
    val schema: String,
) {
    /** One text per injection status. */
    @Serializable
    data class InjectionStates(
        /** The order in which the states are listed; empty when the content gives none. */
        val order: List<String> = emptyList(),
        val started: StateText,
        val fine: StateText,
        val soon: StateText,
        val due: StateText,
        val late: StateText,
    ) {
        /**
         * No else branch, so a new InjectionStatus will not compile until it is mapped here.
         */
        fun of(status: InjectionStatus): StateText = when (status) {
            InjectionStatus.STARTED -> started
            InjectionStatus.FINE -> fine
            InjectionStatus.SOON -> soon
            InjectionStatus.DUE -> due
            InjectionStatus.LATE -> late
        }

    }

    companion object {
        /**
         * Decodes the bundled content, rejecting a schema this library does not speak.
         *
         * Both failure modes surface as an IOException.
         */
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            // Any decoding failure is rewrapped with its cause, so callers only need to catch
            // IOException.
            val content = try {
                json.decodeFromString<AxessContent>(raw)
            } catch (e: Exception) {
                throw IOException("The bundled app content could not be read.", e)
            }
            // Only the family prefix is checked, so every version under "axess-content/" is
            // accepted; an empty or foreign schema is rejected.
            if (!content.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }
    }
}
