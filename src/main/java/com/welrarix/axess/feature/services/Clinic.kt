/*
 * Holds one clinic's display data; coordinates and the two web links default to null when unknown.
 */
package com.welrarix.axess.feature.services

data class Clinic(
    val id: Int,
    val name: String,
    val quickAddress: String,
    val postcode: String,
    val phone: String,
    val region: String,
    val services: List<String>,
    val openingTimes: List<OpeningTime>,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val openingTimesUrl: String? = null,
    val websiteUrl: String? = null
) {
    /**
     * One day's entry: type defaults to null and note to an empty string.
     */
    data class OpeningTime(val day: String, val hours: String, val type: String? = null, val note: String = "")
}
