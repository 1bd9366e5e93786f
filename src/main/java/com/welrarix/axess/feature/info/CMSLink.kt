package com.welrarix.axess.feature.info

import java.net.URI
import java.util.Locale

object CMSLink {
    /** Returns the vetted link only when it is a web URL rather than a phone number. */
    fun webUrl(raw: String?): String? = safeUrl(raw)?.takeIf { !it.startsWith("tel:") }

    /**
     * Returns the trimmed link when it is a phone number or an http(s) URL with a host and no user info;
     * otherwise null.
     */
    fun safeUrl(raw: String?): String? {
        val text = raw?.trim() ?: return null
        if (text.any(Char::isISOControl)) return null
        if (text.startsWith("tel:", ignoreCase = true)) {
            // Spaces, parentheses and hyphens are removed, so tel:+44 (20) 1234-5 becomes
            // tel:+442012345. The prefix is always returned lowercase.
            val number = text.drop(4).replace(Regex("[ ()-]"), "")
            return "tel:$number".takeIf { number.matches(Regex("\\+?[0-9]+")) }
        }
        return runCatching { URI(text) }.getOrNull()
            ?.takeIf { it.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") && !it.host.isNullOrBlank() && it.rawUserInfo == null }
            ?.let { text }
    }

    fun conditionUrl(slug: String?, source: String?): String? {
        // A source URL wins only when it has a real path. A bare host falls back to the slug
        // table, and an unknown or null slug gives null.
        safeUrl(source)?.takeIf { !it.startsWith("tel:") && !URI(it).path.isNullOrBlank() && URI(it).path != "/" }?.let { return it }
        val nhsSlug = mapOf(
            "chlamydia" to "chlamydia",
            "gonorrhoea" to "gonorrhoea",
            "herpes" to "genital-herpes",
            "genital-warts" to "genital-warts",
            "syphilis" to "syphilis",
            "hiv" to "hiv-and-aids",
            "thrush" to "thrush-in-men-and-women",
            "bv" to "bacterial-vaginosis"
        )[slug] ?: return null
        return "https://www.nhs.uk/conditions/$nhsSlug/"
    }
}
