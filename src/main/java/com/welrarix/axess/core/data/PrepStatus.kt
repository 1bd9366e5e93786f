/*
 * Holds a PrEP protection status with optional streak, continuation and course-end details, built
 * by a companion builder that returns one fixed unconfirmed result.
 */
package com.welrarix.axess.core.data

data class PrepStatus(
    val protected: Boolean,
    val headline: String,
    val advice: List<String>,
    val needsReminder: Boolean,
    val dailyStreak: Int = 0,
    val continuationDays: Int = 0,
    val courseComplete: Boolean = false,
    val courseEnd: Long? = null,
    val continuation: List<PrepContinuationDay> = emptyList(),
) {

    /**
     * Because the builder passes no extra details, dailyStreak and continuationDays stay 0,
     * courseComplete false, courseEnd null and continuation empty.
     */
    companion object {
        /**
         * Without saved dose history the status is always unconfirmed and asks for a reminder; the given
         * facts are not used.
         */
        fun from(
            regimen: PrepRegimen,
            takenToday: Boolean,
            missedDosesLast7: Int,
            loadingDoseTaken: Boolean,
            followUp24hTaken: Boolean,
            followUp48hTaken: Boolean,
            sexPlannedOrHappened: Boolean,
        ): PrepStatus = PrepStatus(
            protected = false,
            headline = "Saved dose history needed",
            advice = listOf(
                "This tracker follows the supplied PrEP guide; it cannot confirm individual protection. Follow your clinic's advice.",
            ),
            needsReminder = true,
        )
    }
}
