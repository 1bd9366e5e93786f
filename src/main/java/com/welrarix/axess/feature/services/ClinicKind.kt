package com.welrarix.axess.feature.services

import com.welrarix.axess.R
import kotlin.text.Regex
import kotlin.text.RegexOption

enum class ClinicKind(val labelRes: Int) {
    YOUTH(R.string.clinics_kind_youth),
    SITE(R.string.clinics_kind_site),
    BUTTERFLY(R.string.clinics_kind_butterfly);

    companion object {
        // Age groups that count as eligible for youth-only clinics.
        val YOUTH_AGES = setOf("13-15", "16-19")

        // Uses the kind recorded in the review snapshot for this clinic's key
        // when there is one; otherwise falls back to the name (then Site).
        fun of(clinic: Clinic, snapshot: ClinicReviewSnapshot? = null): ClinicKind {
            val key = snapshot?.canonicalKey(clinic.name)
            // A recorded kind wins; a missing or unrecognised kind falls through to matching on
            // the name.
            when (snapshot?.entries?.firstOrNull { it.key == key }?.kind) {
                "youth" -> return YOUTH
                "site" -> return SITE
                "butterfly" -> return BUTTERFLY
            }
            val n = clinic.name.lowercase()
            // Checked before the youth names, so a name matching both counts as Butterfly.
            if (n.contains("butterfly")) return BUTTERFLY
            if (n.contains("axess 4 u") || n.contains("axess4u") || n.contains("19 and under")) return YOUTH
            return SITE
        }

        /**
         * For example, "Axess 4 u (19 and under), Leeds" becomes "Leeds"; other names are
         * unchanged.
         */
        fun placeName(name: String): String =
            name.replace(Regex("^Axess 4 u \\(19 and under\\),?\\s*", RegexOption.IGNORE_CASE), "")

        /**
         * Sections always come out in Youth, Site, Butterfly order, and empty sections are
         * dropped.
         */
        fun grouped(clinics: List<Clinic>, snapshot: ClinicReviewSnapshot?): List<Pair<ClinicKind, List<Clinic>>> =
            listOf(YOUTH, SITE, BUTTERFLY).map { kind -> kind to clinics.filter { of(it, snapshot) == kind } }
                .filter { it.second.isNotEmpty() }

        // Same as `grouped`, but drops the Youth section for a 20-25 user.
        fun groupedForAge(
            clinics: List<Clinic>,
            snapshot: ClinicReviewSnapshot?,
            ageGroup: String?
        ): List<Pair<ClinicKind, List<Clinic>>> =
            grouped(clinics, snapshot).filter { it.first != YOUTH || ageGroup != "20-25" }

        // Only youth clinics are marked "for you", and only for the youth age groups.
        fun isForYou(kind: ClinicKind, ageGroup: String?): Boolean =
            kind == YOUTH && ageGroup in YOUTH_AGES
    }
}
