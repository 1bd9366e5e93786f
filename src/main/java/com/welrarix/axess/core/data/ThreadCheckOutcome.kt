package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * What the check found.
 */
@Serializable
enum class ThreadCheckOutcome {
    /** Checked the thread — nothing felt different. */
    NORMAL,
    /** Saw or felt something different. */
    DIFFERENT,
    /** Done later rather than now. */
    POSTPONED,
    /** Past the period without checking. */
    MISSED,
    ;

    /**
     * Display text only: a getter without a backing field isn't serialized, so changing labels
     * leaves stored logs readable.
     */
    val label: String
        get() = when (this) {
            NORMAL -> "Checked — felt normal"
            DIFFERENT -> "Something felt different"
            POSTPONED -> "Postponed"
            MISSED -> "Check missed"
        }
}
