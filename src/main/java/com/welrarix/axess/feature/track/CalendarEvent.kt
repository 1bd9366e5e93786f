/*
 * Turns one logged day from any tracker into display text. The tracker picks a short badge and the
 * details subtype picks a title. detailLines builds an ordered list of labelled lines from the
 * details payload, and detail joins those lines into one string. Each property is recomputed on
 * every read, so the text always reflects the current fields.
 */
package com.welrarix.axess.feature.track

import java.time.LocalDate

/**
 * A calendar entry: one logged day, normalised across every tracker.
 */
data class CalendarEvent(
    val id: String,
    val date: LocalDate,
    val category: CalendarCategory,
    val tracker: CalendarTracker,
    val details: CalendarDetails,
    /** Whether this day carries a note. */
    val hasNote: Boolean = false,
) {
    /**
     * Only the COC and POP trackers get fixed abbreviations; every other tracker falls back to the
     * category's label.
     */
    val short: String get() = when (tracker) {
        CalendarTracker.COC -> "COC"
        CalendarTracker.POP -> "POP"
        else -> category.label
    }
    /**
     * Picks the title from the details subtype, not from the tracker. A COC entry with
     * plannedBreakDays set is titled as a planned break even when a dose is also recorded.
     * Subtypes without a branch here use the tracker's label.
     */
    val title: String get() = when (val d = details) {
        is CalendarDetails.Cycle -> "Cycle log"
        is CalendarDetails.Coc -> if (d.plannedBreakDays != null) "COC planned break" else "COC pill"
        is CalendarDetails.Pop -> "POP pill"
        else -> tracker.label
    }
    /**
     * Uses the same lines as detailLines, so the order and content of both always match. For
     * example, lines "A" and "B" become "A · B".
     */
    val detail: String get() = detailLines().joinToString(" · ")
    fun detailLines(): List<String> {
        // This when has no else branch, so every CalendarDetails subtype needs its own branch here
        // for the code to compile.
        val base = when (val d = details) {
            is CalendarDetails.Cycle -> buildList {
                // Flow and pain always appear, while the optional cycle fields below are added
                // only when set. A pain of 4 reads "Pain: 4/10".
                add("Flow: ${d.flow.label}")
                add("Pain: ${d.pain}/10")
                // Adds one line per symptom, in list order; an empty list adds nothing.
                d.symptoms.forEach { add("Symptom: $it") }
                // A mood of 3 reads "Mood: 3/5 — " followed by the text calendarMoodLabel gives
                // for 3.
                d.mood?.let { add("Mood: $it/5 — ${calendarMoodLabel(it)}") }
                // The start and end flags are independent, so a single day can show both lines.
                if (d.cycleStart) add("Cycle started")
                if (d.cycleEnd) add("Cycle ended")
                d.basalTemperature?.let { add("Basal temperature: $it") }
                d.cervicalMucus?.let { add("Cervical mucus: $it") }
                d.ovulationTestResult?.let { add("Ovulation test: $it") }
            }
            is CalendarDetails.Coc -> listOf(
                d.plannedBreakDays?.let { breakDetail(date, it) }
                    ?: "${doseLabel(d.takenToday)} · ${d.missed.label}",
                "Regimen: ${d.regimen.label}",
                "Week of pack: ${d.week}",
                "Vomiting/diarrhoea: ${yesNo(d.vomiting)}",
                "Unprotected sex in week 1 / last 7 days: ${yesNo(d.unprotectedSex)}",
            )
            is CalendarDetails.Pop -> listOf(
                d.type.label,
                doseLabel(d.takenToday),
                "Hours late: ${d.hoursLate}",
                "Bleeding: ${d.bleeding.label}",
                "Vomiting/diarrhoea: ${yesNo(d.vomiting)}",
            )
            is CalendarDetails.Chc -> listOf(
                d.method.label,
                d.plannedBreakDays?.let { breakDetail(date, it) } ?: d.missed.label(d.method),
                "Regimen: ${d.regimen.label}",
                "Week of use: ${d.week}",
                "Unprotected sex: ${yesNo(d.unprotectedSex)}",
            )
            is CalendarDetails.Depo -> listOf(
                d.type.label,
                "Given by: ${if (d.selfAdministered) "self" else "clinician"}",
            ) + if (d.siteRecorded) listOf("Injection site recorded") else emptyList()
            is CalendarDetails.Thread -> listOf(
                d.device.label,
                d.outcome.label,
            )
            is CalendarDetails.Prep -> listOfNotNull(
                d.record.regimen.label,
                doseLabel(d.record.takenToday),
                "Missed doses in last 7 days: ${d.record.missedDosesLast7}",
                d.record.manyDosesMissed?.let { "Many doses missed: ${yesNo(it)}" },
                "Loading dose recorded: ${yesNo(d.record.loadingDoseTaken)}",
                "24-hour follow-up recorded: ${yesNo(d.record.followUp24hTaken)}",
                "48-hour follow-up recorded: ${yesNo(d.record.followUp48hTaken)}",
                "Sex planned or happened: ${yesNo(d.record.sexPlannedOrHappened)}",
                d.record.doseTakenAt?.let { "Dose time: ${calendarTimestamp(it)}" },
                d.record.loadingDoseAt?.let { "Loading dose time: ${calendarTimestamp(it)}" },
                d.record.firstSexAt?.let { "First sex in course: ${calendarTimestamp(it)}" },
                d.record.lastSexAt?.let { "Last sex in course: ${calendarTimestamp(it)}" },
                d.record.dailyStartedAt?.let { "Daily PrEP started: ${calendarTimestamp(it)}" },
                "Open tracker for timed dose history and advice; a record does not confirm protection.",
            )
            is CalendarDetails.Diary -> listOfNotNull(
                d.time.takeIf { it.isNotBlank() }?.let { "Time: $it" },
                "Condom used: ${yesNo(d.condomUsed)}",
                "Partner type: ${if (d.newPartner) "new" else "regular"}",
                "PrEP cover recorded: ${yesNo(d.prepCovered)}",
                d.relationshipDuration?.let { "Relationship duration: $it ${d.relationshipUnit?.label ?: ""}" },
                d.testedSinceTogether?.let { "STI testing since getting together: ${yesNo(it)}" },
            )
        }
        // The note marker is appended after the subtype lines, so it always comes last. A POP day
        // with a note yields six lines.
        return base + if (hasNote) listOf("Note recorded") else emptyList()
    }
}
