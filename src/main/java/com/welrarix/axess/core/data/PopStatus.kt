/*
 * Builds a pill protection status either from dated pill logs, assessed by
 * ContraceptionHistoryPolicy, or from the facts of one day. The history builder turns each log
 * into a TrackerHistoryDay, takes the policy's headline, guidance and protection, and when
 * unprotected adds the one-day advice for the day the assessment flags. adherence gives a
 * seven-day count of logs as text.
 */
package com.welrarix.axess.core.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * history holds the policy assessment only when built from logs; the one-day builder leaves it
 * null.
 */
data class PopStatus(
    val protected: Boolean,
    val headline: String,
    val advice: List<String>,
    val needsReminder: Boolean,
    val history: TrackerHistoryAssessment? = null,
) {
    companion object {
        const val BACKUP_HOURS: Int = 48
        const val NEXT_DOSE_GUIDANCE: String =
            "Next pill: take it at your usual daily time, with no breaks between packs. " +
                "No dose time is recorded, so an exact next-dose time cannot be shown."

        /**
         * Status from dated pill history, assessed by [ContraceptionHistoryPolicy]. When not protected, the
         * advice for the log on the last issue day (or [on]) follows the assessment's guidance.
         */
        fun from(
            history: List<PopPillLog>,
            on: Long,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): PopStatus {
            // Days are counted in the given zone, so the day boundary follows that zone, not UTC.
            val today = now.atZone(zone).toLocalDate().toEpochDay()
            // Each log's latest dose time is midnight at the start of the next day in the zone; a
            // log for epoch day 100 gives the first second of day 101.
            val assessment = ContraceptionHistoryPolicy.pop(
                records = history.map { log ->
                    TrackerHistoryDay(
                        day = log.epochDay,
                        use = if (log.takenWithinWindow) {
                            TrackerDayUse.CORRECT
                        } else {
                            // A log outside the pill window counts as an interruption even if the
                            // pill was taken late.
                            TrackerDayUse.INTERRUPTION
                        },
                        course = log.type.name,
                        latestDoseTime = LocalDate.ofEpochDay(log.epochDay)
                            .plusDays(1)
                            .atStartOfDay(zone)
                            .toEpochSecond(),
                    )
                },
                on = on,
                today = today,
                at = if (on == today) {
                    // Only a check of today uses the current instant.
                    now.epochSecond
                } else {
                    // A past or future day is assessed as at its own midnight.
                    LocalDate.ofEpochDay(on).atStartOfDay(zone).toEpochSecond()
                },
            )
            // Uses the policy's last issue day, or on when there is none; with several logs for
            // that day only the first is read.
            val selectedLog = history.firstOrNull { it.epochDay == (assessment.lastIssueDay ?: on) }
            val contextualAdvice = if (selectedLog != null) {
                // The one-day builder is used only for its advice text; protection and headline
                // come from the assessment.
                from(
                    selectedLog.type,
                    selectedLog.takenToday,
                    selectedLog.hoursLate,
                    selectedLog.vomitingOrDiarrhoea,
                ).advice
            } else {
                // With no log for the chosen day, only the policy guidance is shown.
                emptyList()
            }
            // Guidance always comes first, and needsReminder follows the policy's actionRequired.
            return PopStatus(
                assessment.protected,
                assessment.headline,
                listOf(assessment.guidance) + if (assessment.protected) emptyList() else contextualAdvice,
                assessment.actionRequired,
                assessment,
            )
        }

        /**
         * Counts distinct days in the seven days ending at through that were logged within the
         * window; for through 100 that is days 94 to 100, with repeated logs for a day counted
         * once.
         */
        fun adherence(history: List<PopPillLog>, through: Long): String {
            val recordedDays = history
                .filter { it.epochDay > through - 7 && it.epochDay <= through && it.takenWithinWindow }
                .map { it.epochDay }
                .toSet()
                .size
            return "7-day adherence: $recordedDays/7 days recorded within the pill window. " +
                "Missing days are unverified, not assumed missed."
        }

        /**
         * Status from a single recorded day: protected only when the pill was taken within the type's window
         * and without vomiting or diarrhoea.
         */
        fun from(
            type: PopPillType,
            takenToday: Boolean,
            hoursLate: Int,
            vomitingOrDiarrhoea: Boolean,
        ): PopStatus = if (takenToday && !vomitingOrDiarrhoea && hoursLate in 0..type.missedAfterHours) {
            // The window includes its upper bound and rejects negative values: with
            // missedAfterHours 3, hoursLate 3 is protected and 4 is not.
            PopStatus(true, "Protected", listOf("Pill is within the ${type.missedAfterHours}-hour window."), false)
        } else {
            PopStatus(
                false,
                "Not protected",
                listOf(
                    "Take a pill as soon as possible and continue at your usual time.",
                    "Use condoms or avoid sex for 48 hours after restarting correctly.",
                    "If you had unprotected sex, contact the clinic about emergency contraception.",
                ),
                true,
            )
        }
    }
}
