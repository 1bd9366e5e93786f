package com.welrarix.axess.core.data

import java.time.LocalDate

/**
 * Converts between [AxessTracking] (the screen model) and the typed logs.
 */
object AxessTrackingMapper {

    // -- data -> screen model -------------------------------------------------

    fun build(sources: AxessSources): AxessTracking {
        // Unknown ids are dropped and repeats removed. Only a null list falls back to the legacy
        // fields, so an empty list stays empty.
        val methods = sources.profile.methods?.mapNotNull(AxessMethod::fromId)?.distinct()
            ?: AxessMethod.fromLegacy(sources.legacyMethods, sources.threadDevice)

        val dates = sources.profile.dates
            .mapValues { (_, epochDay) -> LocalDate.ofEpochDay(epochDay) }
            .toMutableMap()
        // The profile's own injection date is always discarded. With no Depo rows, the map has no
        // injection key at all.
        dates.remove(AxessDates.INJECTION) // ours below is authoritative
        // The key is set from the latest injection row only.
        sources.depo.maxByOrNull { it.epochDay }?.let {
            dates[AxessDates.INJECTION] = LocalDate.ofEpochDay(it.epochDay)
        }

        val anyAxessDays: Set<Long> = (sources.cycle.map { it.epochDay } +
            sources.coc.map { it.epochDay } + sources.pop.map { it.epochDay } +
            sources.prep.map { it.epochDay } + sources.threads.map { it.epochDay }).toSet()
        // With two rows on the same epoch day, associateBy keeps the later one in the list.
        val cycle = sources.cycle.associateBy { it.epochDay }
        val coc = sources.coc.associateBy { it.epochDay }
        val pop = sources.pop.associateBy { it.epochDay }
        val prep = sources.prep.associateBy { it.epochDay }
        val threads = sources.threads.associateBy { it.epochDay }

        // Each pill has its own strip; on the one-dose-a-day grid they resolve to the
        // harsher reading (missed beats taken beats break), so neither masks the other.
        val combinedPill =
            if (AxessMethod.COMBINED_PILL in methods) coc.mapValues { pillMark(it.value) }
            else emptyMap()
        val miniPill =
            if (AxessMethod.MINI_PILL in methods) pop.mapValues { pillMark(it.value) }
            else emptyMap()

        val axessDays = anyAxessDays.associate { epochDay ->
            val pillMarks = listOfNotNull(combinedPill[epochDay], miniPill[epochDay])
            // MISSED beats TAKEN, which beats BREAK. For example, combined TAKEN and mini MISSED
            // give MISSED, and a lone BREAK stays BREAK.
            val mark = when {
                PillMark.MISSED in pillMarks -> PillMark.MISSED
                PillMark.TAKEN in pillMarks -> PillMark.TAKEN
                else -> pillMarks.firstOrNull()
            }
            // A day with pill, PrEP or thread data but no cycle row starts from a default
            // AxessDay.
            LocalDate.ofEpochDay(epochDay) to (cycle[epochDay]?.let(::dayFrom) ?: AxessDay()).copy(
                pill = mark,
                prep = prep[epochDay]?.takenToday == true,
                threads = threads[epochDay]?.let(::threadMark),
            )
        }
            .filterValues { !it.isEmpty }

        // Unknown falls back to the type of the latest mini-pill log, then to 3 hours.
        val miniPillHours = sources.profile.miniPillHours
            ?: sources.pop.maxByOrNull { it.epochDay }?.type?.let {
                // The latest mini-pill log decides: DESOGESTREL gives 12 hours, any other type
                // gives 3.
                if (it == PopPillType.DESOGESTREL) 12 else 3
            }
            ?: 3

        return AxessTracking(
            methods,
            dates,
            sources.profile.patchNumber,
            miniPillHours,
            axessDays,
            sources.profile.lastTest,
            sources.diary,
            sources.prep.isNotEmpty(),
            sources.profile.diarySnoozedUntil,
            sources.profile.diaryReminderOff,
            // Per-pill marks by date, only when a pill method is in use.
            if (methods.any { m -> m.isPill }) mapOf(
                AxessMethod.COMBINED_PILL to combinedPill.mapKeys { (epochDay, _) ->
                    LocalDate.ofEpochDay(epochDay)
                },
                AxessMethod.MINI_PILL to miniPill.mapKeys { (epochDay, _) ->
                    LocalDate.ofEpochDay(epochDay)
                },
            ) else null,
            coc.values
                .filter { log ->
                    AxessMethod.COMBINED_PILL in methods && log.missedWindow == CocMissedWindow.MISSED_48H_PLUS
                }
                .map { LocalDate.ofEpochDay(it.epochDay) }.toSet(),
            sources.depo.map { LocalDate.ofEpochDay(it.epochDay) }.distinct().sorted(),
        )
    }

    /** Legacy mood is stored as 1..5; [AxessDay.mood] is 0..4 on the reversed scale. */
    fun moodFace(legacy: Int?): Int? =
        legacy?.takeIf { it in 1..5 }?.let { 5 - it }

    /**
     * This inverts moodFace: face 0 gives 5 and 4 gives 1. Values outside 0..4 give null.
     */
    fun legacyMood(face: Int?): Int? =
        face?.takeIf { it in 0..4 }?.let { 5 - it }

    fun dayFrom(log: CycleDayLog): AxessDay = AxessDay(
        // Rows without the `flowRecorded` / `painRecorded` flags fall back to the value itself.
        bleeding = log.flow.takeIf { log.flowRecorded ?: (log.flow != FlowLevel.NONE) },
        pain = log.pain.takeIf { log.painRecorded ?: (log.pain > 0) },
        symptoms = log.symptoms,
        mood = moodFace(log.mood),
        sex = log.sex == true,
        condom = if (log.sex == true) log.condom else null,
    )

    /**
     * The order of these checks matters. A 48h+ miss is MISSED even if taken today, and a planned
     * break counts only when no pill was taken.
     */
    fun pillMark(log: CocPillLog): PillMark = when {
        log.missedWindow == CocMissedWindow.MISSED_48H_PLUS -> PillMark.MISSED
        log.plannedBreakDays != null && !log.takenToday -> PillMark.BREAK
        // Taken still reads as MISSED after vomiting or diarrhoea, or when the window is 24 hours
        // or more late.
        log.takenToday && !log.vomitingOrDiarrhoea &&
            log.missedWindow in setOf(CocMissedWindow.NONE, CocMissedWindow.LATE_UNDER_24H) -> PillMark.TAKEN
        else -> PillMark.MISSED
    }

    fun pillMark(log: PopPillLog): PillMark =
        if (log.takenWithinWindow) PillMark.TAKEN else PillMark.MISSED

    fun threadMark(log: ThreadCheckLog): ThreadMark? = when (log.outcome) {
        ThreadCheckOutcome.NORMAL -> ThreadMark.OK
        ThreadCheckOutcome.DIFFERENT -> ThreadMark.DIFFERENT
        else -> null
    }

    // -- screen model -> data logs (for saves) --------------------------------

    fun cycleLogFor(epochDay: Long, day: AxessDay, existing: CycleDayLog?): CycleDayLog? {
        val base = existing ?: CycleDayLog(epochDay)
        val updated = base.copy(
            flow = day.bleeding ?: FlowLevel.NONE,
            flowRecorded = day.bleeding != null,
            pain = day.pain ?: 0,
            painRecorded = day.pain != null,
            symptoms = day.symptoms,
            mood = legacyMood(day.mood),
            sex = true.takeIf { day.sex },
            condom = day.condom.takeIf { day.sex },
        )
        // These fields are never touched by the copy above, so base and updated agree on them.
        val hasOtherData = base.cycleStart || base.cycleEnd || base.note != null ||
            base.basalTemperature != null || base.cervicalMucus != null || base.ovulationTestResult != null
        val cleared = day.bleeding == null && day.pain == null &&
            day.symptoms.isEmpty() && day.mood == null && !day.sex
        // A day with any cycle data left always keeps its row.
        if (!cleared) return updated
        // A cleared day keeps its row only while the row still holds other data.
        return updated.takeIf { hasOtherData }
    }

    /**
     * [mark] null = unlogged.
     */
    fun cocLogFor(
        epochDay: Long,
        mark: PillMark?,
        existing: CocPillLog?,
    ): CocPillLog? {
        val base = existing ?: CocPillLog(epochDay)
        return when (mark) {
            // An unlogged mark returns null even when a row exists.
            null -> null
            PillMark.TAKEN -> base.copy(
                takenToday = true,
                missedWindow = CocMissedWindow.NONE,
                vomitingOrDiarrhoea = false,
                plannedBreakDays = null,
            )
            PillMark.MISSED -> base.copy(
                takenToday = false,
                // Keep a specific window the user already chose; only fill in the basic one.
                missedWindow = base.missedWindow.takeIf {
                    // An existing MISSED_48H_PLUS is kept. NONE or LATE_UNDER_24H becomes
                    // MISSED_24_TO_48H. vomitingOrDiarrhoea is left as it was.
                    it != CocMissedWindow.NONE && it != CocMissedWindow.LATE_UNDER_24H
                } ?: CocMissedWindow.MISSED_24_TO_48H,
                plannedBreakDays = null,
            )
            // An empty allowedBreakDays falls back to 7 days.
            PillMark.BREAK -> base.copy(
                takenToday = false,
                missedWindow = CocMissedWindow.NONE,
                vomitingOrDiarrhoea = false,
                // The longest break the regimen allows.
                plannedBreakDays = base.regimen.allowedBreakDays.maxOrNull() ?: 7,
            )
        }
    }

    /**
     * @param miniPillHours 12 picks desogestrel, anything else a traditional mini pill.
     */
    fun popLogFor(
        epochDay: Long,
        mark: PillMark?,
        miniPillHours: Int,
        existing: PopPillLog?,
    ): PopPillLog? {
        // Any value other than 12 gives TRADITIONAL, and the type is rewritten on existing rows
        // too.
        val type = if (miniPillHours == 12)
            PopPillType.DESOGESTREL else PopPillType.TRADITIONAL
        val base = existing ?: PopPillLog(epochDay, type)
        return when (mark) {
            null -> null
            // Taking the pill also clears lateness and sickness, so the log reads as within the window.
            PillMark.TAKEN -> base.copy(type = type, takenToday = true, hoursLate = 0, vomitingOrDiarrhoea = false)
            PillMark.MISSED -> base.copy(type = type, takenToday = false)
            // The grid has no break dot; leave the backend record alone rather than guess.
            PillMark.BREAK -> existing
        }
    }

    /** Toggling the same day a second time clears it again. */
    fun prepLogFor(epochDay: Long, taken: Boolean, existing: PrepDoseLog?): PrepDoseLog? {
        // An existing row keeps its regimen; only a new row gets DAILY.
        if (taken) return (existing ?: PrepDoseLog(epochDay, PrepRegimen.DAILY)).copy(takenToday = true)
        if (existing == null) return null
        // A row holding nothing beyond the defaults goes.
        if (existing == PrepDoseLog(epochDay, PrepRegimen.DAILY, recordedAt = existing.recordedAt)) return null
        // Only takenToday changes here; every other field of the row is kept.
        return existing.copy(takenToday = false)
    }

    // -- Depo-Provera ----------------------------------------------------------

    /**
     * The change to apply to the Depo-Provera injection rows.
     */
    sealed interface InjectionEdit {
        /** Nothing to change. */
        data object None : InjectionEdit

        /** A first dose, or a later one. */
        data class Add(val injection: DepoInjection) : InjectionEdit

        /** The row at [oldEpochDay] is replaced by [injection]. */
        data class Replace(val oldEpochDay: Long, val injection: DepoInjection) : InjectionEdit

        /** The row at [epochDay] goes. */
        data class Remove(val epochDay: Long) : InjectionEdit
    }

    /**
     * @param date null = there never was one. Only removes rows that exist.
     */
    fun injectionEdit(existing: List<DepoInjection>, date: LocalDate?): InjectionEdit {
        val latest = existing.maxByOrNull { it.epochDay }
        // A null date removes only the latest injection, not older ones.
        if (date == null) return latest?.let { InjectionEdit.Remove(it.epochDay) } ?: InjectionEdit.None
        val epochDay = date.toEpochDay()
        if (latest == null) return InjectionEdit.Add(DepoInjection(epochDay))
        // Choosing the latest injection's own day changes nothing.
        if (latest.epochDay == epochDay) return InjectionEdit.None
        // More than 28 days after the latest injection counts as a new dose, otherwise
        // the latest one is moved.
        val sameDose = epochDay <= latest.epochDay + 28
        // With the latest injection on day 100, day 128 or any earlier day moves it, while day 129
        // adds a new dose. A new dose copies the type and selfAdministered from the latest one.
        return if (!sameDose) {
            InjectionEdit.Add(DepoInjection(epochDay, latest.type, latest.selfAdministered))
        } else {
            InjectionEdit.Replace(latest.epochDay, latest.copy(epochDay = epochDay))
        }
    }
}
