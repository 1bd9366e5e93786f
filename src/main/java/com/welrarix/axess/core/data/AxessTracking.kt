/*
 * A snapshot of the user's tracking state in which every field has a default, so an empty instance
 * means nothing is tracked. The derived flags have getters, so they are recomputed from methods on
 * each read and cannot go out of step with the list.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate

/** Everything the app tracks for the user: methods, key dates, day entries, diary and pill history. */
data class AxessTracking(
    val methods: List<AxessMethod> = emptyList(),
    val dates: Map<String, LocalDate> = emptyMap(),
    val patchNumber: Int? = null,
    val miniPillHours: Int = 3,
    val days: Map<LocalDate, AxessDay> = emptyMap(),
    val lastTest: LastStiTest? = null,
    val diary: List<SexDiaryEntry> = emptyList(),
    val usesPrep: Boolean = false,
    val diarySnoozedUntil: Map<Long, Long> = emptyMap(),
    val diaryReminderOff: Set<Long> = emptySet(),
    val pillHistory: Map<AxessMethod, Map<LocalDate, PillMark>>? = null,
    val combinedMultipleMisses: Set<LocalDate> = emptySet(),
    val injectionDays: List<LocalDate> = emptyList(),
) {
    /**
     * A date with no entry gives a fresh default AxessDay instead of null, so callers never handle
     * a missing day.
     */
    fun day(date: LocalDate): AxessDay = days[date] ?: AxessDay()

    fun has(method: AxessMethod) = method in methods

    val onPill: Boolean get() = methods.any { it.isPill }
    val onHormones: Boolean get() = methods.any { it.isHormonal }
    val hasCoil: Boolean get() = methods.any { it.isCoil }
    val tracksPregnancy: Boolean get() = AxessMethod.tracksPregnancy(methods)
    val predictsBleeds: Boolean get() = AxessMethod.predictsBleeds(methods)
}
