/*
 * Converts service-provider DTOs into Clinic values, filling missing fields through fallback
 * chains and dropping unusable opening slots, while ClinicRepository declares a suspending source
 * for the list.
 */
package com.welrarix.axess.feature.services

import com.welrarix.axess.feature.info.CMSLink

interface ClinicRepository {
    suspend fun clinics(): List<Clinic>
}

/**
 * Blank service names are dropped, and region falls back from townCity to countyState to
 * quickAddress to "Local".
 */
fun ServiceProviderDto.toClinic(): Clinic = Clinic(
    id = id,
    name = name,
    quickAddress = quickAddress ?: address?.address1 ?: address?.name ?: "axess service",
    postcode = address?.postcodeZip.orEmpty(),
    phone = phone.orEmpty(),
    region = address?.townCity ?: address?.countyState ?: (quickAddress ?: "Local"),
    services = services.map { it.name }.filter { it.isNotBlank() },
    openingTimes = operatingHours?.slots.orEmpty().mapNotNull { it.toOpeningTime() },
    latitude = address?.lat,
    longitude = address?.lng,
    openingTimesUrl = CMSLink.webUrl(openingTimesUrl),
    websiteUrl = CMSLink.webUrl(websiteUrl)
)

private fun OpeningSlotDto.toOpeningTime(): Clinic.OpeningTime? {
    val clinicDay = day?.takeIf { it.isNotBlank() } ?: return null
    val clinicType = type?.takeIf { it.isNotBlank() }
    val clinicNote = note?.trim().orEmpty()
    // A closed slot is kept even without times, but an open slot missing its start or end is
    // dropped.
    if (closed == true) return Clinic.OpeningTime(clinicDay, "Closed", clinicType, clinicNote)
    if (start.isNullOrBlank() || end.isNullOrBlank()) return null
    return Clinic.OpeningTime(clinicDay, "$start – $end", clinicType, clinicNote)
}
