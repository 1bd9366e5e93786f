/*
 * Holds one diary encounter as an epoch day plus an optional "HH:mm" time string, and checks and
 * orders entries by that pair. encounterDateTime joins the two fields, and both validationError
 * and the comparators rely on it. validationError returns only the first failing rule's message,
 * so earlier checks protect the non-null assertions that come later.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class SexDiaryEntry(
    val id: Long = System.currentTimeMillis(),
    val epochDay: Long,
    val timeOfDay: String = "",
    val partnerName: String = "",
    val newPartner: Boolean = false,
    val condomUsed: Boolean = true,
    val contraceptionCovered: Boolean = false,
    val prepCovered: Boolean = false,
    val needsStiTestReminder: Boolean = true,
    val note: String? = null,
    val relationshipDuration: Int? = null,
    val relationshipUnit: RelationshipUnit? = null,
    val testedSinceTogether: Boolean? = null,
    val contraceptionSnapshot: DiaryContraceptionSnapshot? = null
) {
    /**
     * A blank time becomes midnight, and runCatching turns an unparseable time into null instead
     * of an exception.
     */
    fun encounterDateTime(): LocalDateTime? = runCatching {
        LocalDate.ofEpochDay(epochDay).atTime(if (timeOfDay.isBlank()) LocalTime.MIDNIGHT else LocalTime.parse(timeOfDay))
    }.getOrNull()

    /** Returns a user-facing error message, or null when the entry is valid. */
    fun validationError(
        now: LocalDateTime = LocalDateTime.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): String? {
        if (partnerName.trim().isEmpty()) return "Enter a partner nickname or initials."
        // A blank time fails here even though encounterDateTime reads it as midnight; "24:00"
        // matches the pattern but fails parsing.
        if (!Regex("[0-9]{2}:[0-9]{2}").matches(timeOfDay) || encounterDateTime() == null) {
            return "Choose a valid encounter time."
        }
        // The non-null assertion holds because the previous check returned whenever parsing gave
        // null.
        if (encounterDateTime()!!.isAfter(now)) {
            return "The encounter date and time cannot be in the future."
        }
        // On DST days a wall-clock time can be non-existent.
        if (zone.rules.getValidOffsets(encounterDateTime()!!).isEmpty()) {
            return "That time doesn't exist on this date because the clocks change. Choose another time."
        }
        // These relationship answers are required only when newPartner is false.
        if (!newPartner && (relationshipDuration == null || relationshipDuration <= 0 || relationshipUnit == null)) {
            return "Enter a positive relationship duration and choose weeks, months or years."
        }
        if (!newPartner && testedSinceTogether == null) {
            return "Answer the STI testing question."
        }
        return null
    }

    companion object {
        private val dayOrder = compareBy<SexDiaryEntry> { it.epochDay }

        /**
         * An unparseable time counts as midnight here, so such entries sort first within their
         * day.
         */
        private val dayTimeOrder =
            dayOrder
                .thenComparing(compareBy<SexDiaryEntry> { (it.encounterDateTime()?.toLocalTime() ?: LocalTime.MIDNIGHT) })

        /**
         * Chronological encounter order (day, then time of day) with the id
         * as the tie-breaker.
         */
        val chronologicalOrder: Comparator<SexDiaryEntry> =
            dayTimeOrder.thenComparing(compareBy<SexDiaryEntry> { it.id })
    }
}
