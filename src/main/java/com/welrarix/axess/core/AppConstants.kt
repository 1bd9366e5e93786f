/*
 * Holds fixed copy, phone numbers, links and reference lists that screens share, as constants and
 * read-only values grouped in nested objects. The language codes are the set that
 * LocaleHelper.supportedCode accepts. A tag missing from that set resolves to its language part,
 * or else to English.
 */
package com.welrarix.axess.core

import com.welrarix.axess.core.model.Region

/**
 * Central source for app copy and reference values.
 *
 * Keep wording, links and contact details changed here so screens never drift apart.
 */
object AppConstants {
    /**
     * Internal-review signal for pre-release builds.
     */
    val INTERNAL_REVIEW_CONTENT_ENABLED = false

    const val INTERNAL_REVIEW_NOTICE =
        "Internal review \u00b7 English content"

    const val INTERNAL_REVIEW_DETAILS =
        "Library, Contacts and clinic listings use the bundled 14 September 2026 " +
        "review snapshot. Other languages preview draft interface text; health " +
        "content stays in English. External links, chat and feedback need a " +
        "connection. Use synthetic information for review."

    object Emergency {
        const val MESSAGE = "For a life-threatening emergency, call 999. For urgent medical help, use NHS 111."
        const val PHONE = "999"
    }

    object RoutineContact {
        const val PHONE = "0300 555 0100"
    }

    object Links {
        const val WEBSITE = "https://www.health-service.example"
        const val SERVICES_OVERVIEW = "$WEBSITE/services/"
        const val BOOK_APPOINTMENT = "${SERVICES_OVERVIEW}book-an-appointment/"
        const val EMERGENCY_CONTRACEPTION_FINDER =
            "https://www.nhs.uk/service-search/sexual-health-services/find-emergency-contraception/"
        const val ORDER_STI_TEST = "https://sh24.org.uk"
        const val NHS_111 = "https://111.nhs.uk/"
        const val NHS_CONTRACEPTION = "https://www.nhs.uk/contraception/"
    }

    /**
     * Each Region pairs an identifier with a display label. The list keeps the order in which the
     * regions are declared here.
     */
    val regions = listOf(
        Region("liverpool", "Liverpool"),
        Region("knowsley", "Knowsley"),
        Region("halton", "Halton"),
        Region("warrington", "Warrington"),
        Region("cheshire_east", "Cheshire East"),
    )

    val ageGroups = listOf("13-15", "16-19", "20-25")

    data class Language(val code: String, val label: String)

    /**
     * Each label ends with the English name in brackets. The code is the tag that LocaleHelper
     * matches exactly before it tries the language part.
     */
    val languages = listOf(
        Language("en", "English"),
        Language("ar", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629 (Arabic)"),
        Language("ti", "\u1275\u130d\u122d\u129b (Tigrinya)"),
        Language("ckb", "\u06a9\u0648\u0631\u062f\u06cc\u06cc \u0646\u0627\u0648\u06d5\u0646\u062f\u06cc (Kurdish \u2014 Sorani)"),
        Language("kmr", "Kurmanc\u00ee (Kurdish \u2014 Kurmanji)"),
        Language("fa", "\u0641\u0627\u0631\u0633\u06cc (Farsi)"),
        Language("ps", "\u067e\u069a\u062a\u0648 (Pashto)"),
        Language("hi", "\u0939\u093f\u0928\u094d\u0926\u0940 (Hindi)"),
        Language("ur", "\u0627\u0631\u062f\u0648 (Urdu)"),
        Language("pt", "Portugu\u00eas (Portuguese)"),
        Language("es", "Espa\u00f1ol (Spanish)"),
        Language("fr", "Fran\u00e7ais (French)"),
    )

    /**
     * This set holds only "20-25", an entry of ageGroups. A membership check succeeds only for
     * that exact string.
     */
    val ageGroups25Plus = setOf("20-25")
}
