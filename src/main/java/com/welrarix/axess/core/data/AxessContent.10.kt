package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * Has no fields, so it encodes as an empty object and only groups nested types. When decoding a
 * Method, id, name, short, tracker, more and about must be present; other fields fall back to
 * their defaults.
 */
@Serializable
class AxessContent {
    /**
     * One method entry. [texts] holds the entry's own reader-facing strings,
     * looked up by key through [text].
     */
    @Serializable
    data class Method(
        val id: String,
        val name: String,
        val short: String,
        val art: String? = null,
        val tone: String = "lilac",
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
    ) {
        /** The reader-facing string [key], or "" if absent. */
        fun text(key: String): String = texts[key].orEmpty()
    }

}
