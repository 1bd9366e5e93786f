package com.welrarix.axess.feature.support

import com.welrarix.axess.feature.info.CMSLink
import kotlinx.serialization.Serializable

/** A support service shown in the support list. */
@Serializable
data class SupportService(
    val slug: String,
    val name: String,
    val summary: String = "",
    val url: String? = null,
    /** A `tel:` prefix is optional; it is added when missing. */
    val phone: String? = null,
    val urgent: Boolean = false,
    /** Blank means national; otherwise the local area. */
    val area: String = "",
) {
    val websiteUrl: String? get() = CMSLink.webUrl(url)

    val phoneUrl: String?
        get() {
            val p = phone.orEmpty()
            if (p.isBlank()) return null
            // Case-insensitive check so "TEL:" input is not prefixed twice; "1300 123 456" becomes
            // "tel:1300 123 456" before passing through safeUrl.
            val raw = if (p.startsWith("tel:", true)) p else "tel:$p"
            return CMSLink.safeUrl(raw)
        }

    /**
     * A whitespace-only area counts as blank, so the service is treated as national.
     */
    val localArea: String? get() = area.trim().takeIf { it.isNotEmpty() }

    val isNational: Boolean get() = localArea == null

    /**
     * Services without an area match a search for "National".
     */
    val searchText: String get() = "$name\n$summary\n${localArea ?: "National"}"
}
