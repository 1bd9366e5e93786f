package com.welrarix.axess.feature.services

import com.welrarix.axess.feature.info.CMSLink
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A clinic location and the quick-link URLs shown for it.
 *
 * [websiteUrl] / [openingTimesUrl] are kept as received; [websiteLink] and
 * [openingTimesLink] pass them through [CMSLink.webUrl].
 */
@Serializable
data class ClinicSite(
    val name: String,
    /** The region this site is grouped under. */
    val region: String,
    @SerialName("website_url") val websiteUrl: String? = null,
    @SerialName("opening_times_url") val openingTimesUrl: String? = null,
    /** The linked [Clinic], when there is one. Not serialized. */
    @Transient val reviewClinic: Clinic? = null,
) {
    /** [websiteUrl] resolved through [CMSLink.webUrl]. */
    val websiteLink: String? get() = CMSLink.webUrl(websiteUrl)

    /** [openingTimesUrl] resolved through [CMSLink.webUrl]. */
    val openingTimesLink: String? get() = CMSLink.webUrl(openingTimesUrl)
}
