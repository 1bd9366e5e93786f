/*
 * Loads a bundled JSON snapshot of clinics, validates it, and turns its entries into Clinic and
 * ClinicSite values. Both load overloads read the raw text and pass it to decode, which parses it
 * while ignoring unknown keys and rejects the whole snapshot on the first failed check. Once
 * decoded, clinics and sites map every entry through toClinic. canonicalKey matches names with the
 * same normalization that decode uses to stop one name or alias from belonging to two keys.
 */
package com.welrarix.axess.feature.services

import android.content.res.AssetManager
import com.welrarix.axess.feature.info.CMSLink
import java.io.IOException
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ClinicReviewSnapshot(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("snapshot_date") val snapshotDate: String,
    val entries: List<Entry>,
) {
    @Serializable
    data class Entry(
        val id: Int,
        val key: String,
        val kind: String,
        val name: String,
        val region: String,
        val address: String,
        val postcode: String,
        val phone: String,
        val services: List<String>,
        @SerialName("opening_times") val openingTimes: List<OpeningTime>,
        @SerialName("website_url") val websiteUrl: String?,
        @SerialName("opening_times_url") val openingTimesUrl: String?,
        val aliases: List<String>,
        @SerialName("provider_ids") val providerIds: List<Int>,
        @SerialName("source_ids") val sourceIds: List<String>,
    ) {
        /**
         * Blank opening-time types become null and null notes become empty strings. Both URLs go
         * through CMSLink.webUrl.
         */
        fun toClinic(): Clinic = Clinic(
            id = id,
            name = name,
            quickAddress = address,
            postcode = postcode,
            phone = phone,
            region = region,
            services = services,
            openingTimes = openingTimes.map {
                Clinic.OpeningTime(
                    day = it.day,
                    hours = it.hours,
                    type = it.type?.takeIf(String::isNotBlank),
                    note = it.note?.trim().orEmpty(),
                )
            },
            websiteUrl = CMSLink.webUrl(websiteUrl),
            openingTimesUrl = CMSLink.webUrl(openingTimesUrl),
        )
    }

    @Serializable
    data class OpeningTime(
        val day: String,
        val hours: String,
        val type: String? = null,
        val note: String? = null,
    )

    fun clinics(): List<Clinic> = entries.map(Entry::toClinic)

    fun sites(): List<ClinicSite> = entries.map {
        ClinicSite(
            name = it.name,
            region = it.region,
            websiteUrl = it.websiteUrl,
            openingTimesUrl = it.openingTimesUrl,
            reviewClinic = it.toClinic(),
        )
    }

    /**
     * Returns the key of the first entry whose name or any alias normalizes equal to the input, or
     * null. Because decode rejects a normalized name shared by two keys, a decoded snapshot can
     * only match one key.
     */
    fun canonicalKey(name: String): String? = entries.firstOrNull { entry ->
        (listOf(entry.name) + entry.aliases).any { normalized(it) == normalized(name) }
    }?.key

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        const val RESOURCE = "clinic_review_snapshot.json"

        fun load(): ClinicReviewSnapshot {
            // The leading slash resolves the resource from the classpath root rather than this
            // class's package. A missing resource becomes an IOException.
            val raw = ClinicReviewSnapshot::class.java.getResourceAsStream("/" + RESOURCE)
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: throw IOException("Missing internal-review clinic resource")
            return decode(raw)
        }

        @Throws(IOException::class)
        fun load(assets: AssetManager): ClinicReviewSnapshot =
            assets.open(RESOURCE).bufferedReader().use { decode(it.readText()) }

        fun decode(raw: String): ClinicReviewSnapshot {
            val parsed = json.decodeFromString<ClinicReviewSnapshot>(raw)
            // Parse errors and failed require checks surface as IllegalArgumentException
            // subclasses, not IOException.
            require(parsed.schemaVersion == 1 && parsed.entries.isNotEmpty())

            val ids = mutableSetOf<Int>()
            val keys = mutableSetOf<String>()
            val names = mutableMapOf<String, String>()
            for (entry in parsed.entries) {
                // Ids must be negative and unique, and keys must be unique. A set's add returns
                // false for a duplicate, which fails the check.
                require(entry.id < 0 && ids.add(entry.id) && keys.add(entry.key))
                require(entry.name.isNotBlank() && entry.address.isNotBlank() && entry.postcode.isNotBlank())
                require(entry.sourceIds.isNotEmpty())
                require(entry.openingTimes.all { it.day.isNotBlank() && it.hours.isNotBlank() })
                require(entry.websiteUrl == null || CMSLink.webUrl(entry.websiteUrl) != null)
                require(entry.openingTimesUrl == null || CMSLink.webUrl(entry.openingTimesUrl) != null)
                // An entry's own name and aliases may normalize to the same text. Only the same
                // normalized name under a different key fails.
                for (name in listOf(entry.name) + entry.aliases) {
                    val previous = names.put(normalized(name), entry.key)
                    require(previous == null || previous == entry.key) { "Ambiguous review alias" }
                }
            }
            return parsed
        }

        /**
         * Lowercases, trims, and collapses whitespace runs, so "  Old   Town " becomes "old town".
         */
        private fun normalized(value: String): String =
            value.lowercase(Locale.ROOT).trim().split(Regex("\\s+")).joinToString(" ")
    }
}
