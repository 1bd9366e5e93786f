/*
 * Lists usage schedules and derives display text and numeric rules from each one. label and
 * hfiGuidance are fixed strings. allowedBreakDays and minimumActiveDays are read by
 * CHCMethodStatus, when it decides whether a logged break counts as planned and when it builds
 * history records. guidance composes a method-specific active-phase sentence with a
 * schedule-specific break sentence.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class CHCRegimen {
    STANDARD,
    SHORTENED_HFI,
    EXTENDED_TRICYCLING,
    FLEXIBLE_EXTENDED,
    CONTINUOUS;

    val label: String get() = when (this) {
        STANDARD -> "Standard (21 days, 7-day break)"
        SHORTENED_HFI -> "Shortened break (21 days, 4-day break)"
        EXTENDED_TRICYCLING -> "Extended / tricycling (9 weeks, 4- or 7-day break)"
        FLEXIBLE_EXTENDED -> "Flexible extended (until breakthrough bleeding, 4-day break)"
        CONTINUOUS -> "Continuous (no break)"
    }

    val hfiGuidance: String get() = when (this) {
        STANDARD -> "Use for 21 days, then a 7-day hormone-free break."
        SHORTENED_HFI -> "Use for 21 days, then a shorter 4-day break."
        EXTENDED_TRICYCLING -> "Use 3 cycles back-to-back (9 weeks), then a 4- or 7-day break."
        FLEXIBLE_EXTENDED -> "Take active pills for at least 21 days, continuing until breakthrough bleeding for 3–4 days, then take a 4-day break."
        CONTINUOUS -> "Use continuously with no break."
    }

    /**
     * CONTINUOUS returns an empty list, so any break logged under it fails the membership test in
     * CHCMethodStatus and is classed UNKNOWN. EXTENDED_TRICYCLING is the only schedule that
     * accepts two lengths.
     */
    val allowedBreakDays: List<Int>
        get() = when (this) {
            STANDARD -> listOf(7)
            SHORTENED_HFI -> listOf(4)
            EXTENDED_TRICYCLING -> listOf(4, 7)
            FLEXIBLE_EXTENDED -> listOf(4)
            CONTINUOUS -> emptyList()
        }

    /**
     * 63 is three 21-day cycles for tricycling. Every other schedule, including CONTINUOUS,
     * reports 21.
     */
    val minimumActiveDays: Int
        get() = if (this == EXTENDED_TRICYCLING) 63 else 21

    /**
     * A null method produces pill wording. For every schedule but CONTINUOUS, the result is the
     * active-phase sentence, a space, then the break sentence. Example: STANDARD with RING gives
     * "Keep each ring in place for 21 days; … cycle. Then take a 7-day hormone-free break and
     * restart on time."
     */
    fun guidance(method: CHCMethod? = null): String = buildString {
        // Continuous use has its own complete instruction without the per-cycle part.
        if (this@CHCRegimen != CONTINUOUS) {
            when (method) {
                CHCMethod.RING ->
                    append("Keep each ring in place for 21 days; replace with a new ring for each active cycle.")
                CHCMethod.PATCH ->
                    append("Apply a new patch every week for 3 weeks (3 patches per active cycle).")
                null ->
                    append("Take one active pill every day for 21 days per active cycle.")
            }
            append(" ")
        }
        when (this@CHCRegimen) {
            STANDARD ->
                append("Then take a 7-day hormone-free break and restart on time.")
            SHORTENED_HFI ->
                append("Then take a 4-day hormone-free break and restart on time.")
            EXTENDED_TRICYCLING -> {
                // The same 9 weeks are counted per method: 3 rings of 21 days, 9 weekly patches,
                // or 3 packs of 21 pills.
                val extraCycles = when (method) {
                    CHCMethod.RING -> "3 rings, replacing each after 21 days"
                    CHCMethod.PATCH -> "9 patches, changing weekly"
                    null -> "3 packs (63 active pills)"
                }
                append("Use $extraCycles back-to-back (9 weeks), then a 4- or 7-day break.")
            }
            FLEXIBLE_EXTENDED ->
                append("Continue without a break for at least 21 days, until breakthrough bleeding lasts 3–4 days, then take a 4-day break.")
            // Because the active-phase part was skipped above, this branch alone must carry the
            // whole instruction for each method.
            CONTINUOUS ->
                append(
                    when (method) {
                        CHCMethod.RING ->
                            "Use rings continuously with no break, replacing the ring every 3–4 weeks."
                        CHCMethod.PATCH ->
                            "Apply a new patch every week continuously, with no patch-free break."
                        null ->
                            "Take an active pill every day continuously, with no pill-free break."
                    }
                )
        }
    }
}
