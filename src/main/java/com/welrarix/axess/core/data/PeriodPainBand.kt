/*
 * Maps a 0–10 pain score onto one of five bands that cover the scale with no gaps, each carrying
 * display text.
 */
package com.welrarix.axess.core.data

enum class PeriodPainBand(val scores: IntRange, val label: String, val explanation: String) {
    NO_PAIN(0..1, "0–1 · No pain", "No pain or barely noticeable."),
    MILD(2..3, "2–3 · Mild", "Mild discomfort, no interference with daily activities."),
    MODERATE(4..6, "4–6 · Moderate", "Moderate pain, affects concentration or routine tasks."),
    SEVERE(7..8, "7–8 · Severe", "Severe pain, significant interference, needs medication/rest."),
    EXTREME(9..10, "9–10 · Extreme", "Unbearable pain, unable to function. Urgent care recommended.");

    companion object {
        /**
         * Scores outside 0..10, such as -1 or 11, give null, and each in-range score matches
         * exactly one band.
         */
        fun from(score: Int): PeriodPainBand? = entries.firstOrNull { score in it.scores }
    }
}
