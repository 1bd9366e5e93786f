/*
 * Enumerates two pill types, each giving a display label and the hours of lateness beyond which a
 * dose counts as missed.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/** Formulation subtypes. */
@Serializable
enum class PopPillType {
    TRADITIONAL,
    DESOGESTREL;

    val label: String
        get() = when (this) {
            TRADITIONAL -> "Traditional POP (3-hour window)"
            DESOGESTREL -> "Desogestrel POP (12-hour window)"
        }

    /**
     * Inclusive: PopPillLog accepts hoursLate 0..12 for DESOGESTREL, so 12 hours late still counts
     * as taken.
     */
    val missedAfterHours: Int
        get() = when (this) {
            TRADITIONAL -> 3
            DESOGESTREL -> 12
        }
}
