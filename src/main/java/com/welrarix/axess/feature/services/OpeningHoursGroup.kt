package com.welrarix.axess.feature.services

import com.welrarix.axess.R

/**
 * Display groups for opening times, matched by their `type`; times whose type
 * matches no group fall into [OTHER].
 */
enum class OpeningHoursGroup(val type: String?, val titleRes: Int, val helperRes: Int? = null) {
    /**
     * Declaration order is the display order used by grouped, so moving an entry moves its section
     * on screen.
     */
    WALK_IN("walk_in", R.string.clinics_hours_walk_in, R.string.clinics_hours_walk_in_line),
    BOOKED("booked", R.string.clinics_hours_booked),
    PHONE("phone", R.string.clinics_hours_phone),
    OTHER(null, R.string.clinics_opening_times);

    companion object {
        /**
         * A null or unmatched type falls to OTHER; a group with a null type never matches
         * directly.
         */
        fun of(time: Clinic.OpeningTime): OpeningHoursGroup =
            entries.firstOrNull { it.type != null && it.type == time.type } ?: OTHER

        /** Groups present in [times], in display order, with their slots. */
        fun grouped(times: List<Clinic.OpeningTime>): List<Pair<OpeningHoursGroup, List<Clinic.OpeningTime>>> =
            entries.map { group -> group to times.filter { of(it) == group } }
                .filter { it.second.isNotEmpty() }
    }
}
