/*
 * Models how late a pill dose was, from on time through 48 hours or more, each with a display
 * label; serializable for storage.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class CocMissedWindow {
    NONE,
    LATE_UNDER_24H,
    MISSED_24_TO_48H,
    MISSED_48H_PLUS;

    /**
     * The when covers every constant, so adding a new constant fails to compile until it gets a
     * label.
     */
    val label: String get() = when (this) {
        NONE             -> "No missed pill"
        LATE_UNDER_24H   -> "Late (<24 hrs)"
        MISSED_24_TO_48H -> "Missed 24–<48 hrs"
        MISSED_48H_PLUS  -> "Missed ≥48 hrs / 2+ pills"
    }
}
