package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Every field without a default must appear in the content; updateSources alone may be omitted and
 * becomes an empty map.
 */
@Serializable
data class AxessContent(
    val schema: String,
    val copy: Map<String, String>,
    val targets: Map<String, Target>,
    val aspects: Map<String, Aspect>,
    val methods: Map<String, Method>,
    val about: Lines,
    val research: Lines,
    val updateSources: Map<String, UpdateSource> = emptyMap(),
    val emergencyContacts: EmergencyContacts,
) {
    @Serializable data class Target(val id: String, val label: String, val full: String, val blurb: String, val group: String)
    @Serializable data class Aspect(val id: String, val label: String, val target: String, val blurb: String)
    @Serializable data class Lines(val title: String, val lines: List<Line>, val pending: String? = null, val link: Link? = null)
    @Serializable data class Line(val text: String, val kind: String, val title: String? = null, val bullet: String? = null, val source: String? = null)
    /**
     * Every field here but label may be omitted and is then null.
     */
    @Serializable data class Link(val id: String? = null, val label: String, val url: String? = null, val article: String? = null, val pending: String? = null)
    @Serializable data class JustStarted(val lines: List<Line>, val more: Link, val disclaimer: String)
    @Serializable data class Help(val lines: List<Line>, val disclaimer: String)
    @Serializable data class Unsure(val title: String, val lines: List<Line>)
    @Serializable data class ThreadCheck(val title: String, val bullets: List<String>)
    @Serializable data class SelfInjection(val title: String, val bullets: List<String>, val disclaimer: String)
    @Serializable data class InjectionStates(val confident: String, val assisted: String, val advised: String, val unsure: String)

    @Serializable
    data class Method(
        val id: String,
        val name: String,
        val short: String,
        val art: String,
        val tone: String,
        val tracker: String,
        val source: String,
        val more: Link,
        val justStarted: JustStarted,
        val about: Lines,
        val ways: Lines,
        val help: Help,
        val unsure: Unsure,
        val threadCheck: ThreadCheck,
        val selfInjection: SelfInjection,
        val states: InjectionStates,
        val texts: Map<String, String>,
    )

    companion object {
        // The default Json instance is strict, so a key not declared in these classes, or a
        // missing field that has no default, makes decoding fail.
        private val json: Json = Json

        // Parses the bundled content and rejects documents whose schema is not an axess-content one.
        @Throws(IOException::class)
        fun decode(raw: String): AxessContent {
            val content = try {
                json.decodeFromString(serializer(), raw)
            } catch (error: Exception) {
                throw IOException("The bundled app content could not be read.", error)
            }
            // Only the prefix is checked, so any version after the slash is accepted. The check
            // runs after parsing, so a malformed document fails above before its schema is ever
            // read.
            if (!content.schema.startsWith("axess-content/")) {
                throw IOException("Unknown app content schema ${content.schema}")
            }
            return content
        }

    }
}
