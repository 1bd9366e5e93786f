/*
 * Works out whether a sexual encounter was covered by contraception, using the methods tracked in
 * onboarding and the diary logs dated on or before the encounter day. The full `at` first rejects
 * local times that do not exist in the zone, then settles which methods are tracked and builds one
 * snapshot per method. The pill, ring and patch branches each combine a status check over the
 * whole filtered history with separate checks of past week 1–3 entries, and `history` turns these
 * into a coverage value. Any covered method settles the result; otherwise the snapshots are
 * merged.
 */
package com.welrarix.axess.core.data

/** Derives objective contraception cover from the diary tracker state at an encounter time. */
object DiaryContraception {

    /** Entry point for date-only records; evaluates at noon UTC with the encounter treated as condom-protected. */
    fun at(day: Long, onboarding: OnboardingState, logs: DiaryContraceptionLogs): DiaryContraceptionSnapshot =
        at(
            encounter = java.time.LocalDate.ofEpochDay(day).atTime(12, 0),
            zone = java.time.ZoneOffset.UTC,
            condomUsed = true,
            onboarding = onboarding,
            logs = logs,
        )

    fun at(
        encounter: java.time.LocalDateTime,
        zone: java.time.ZoneId,
        condomUsed: Boolean,
        onboarding: OnboardingState,
        logs: DiaryContraceptionLogs,
    ): DiaryContraceptionSnapshot {
        // An empty offset list means the local time falls in a clock-change gap, such as 01:30
        // when clocks jump from 01:00 to 02:00. Returning here stops the later `atZone` calls from
        // quietly moving the time forward.
        if (zone.rules.getValidOffsets(encounter).isEmpty()) return DiaryContraceptionSnapshot(
            explanation = "Choose a valid encounter time; this time does not exist because the clocks change."
        )
        val encounterEpochDay = encounter.toLocalDate().toEpochDay()
        // Future logs are excluded; the selected day is counted under its explicit condom answer.
        val methods = onboarding.trackedContraceptionMethods.ifEmpty {
            if (onboarding.contraceptionMethod == "Injection") setOf("DEPO") else emptySet()
        }
        if (methods.isEmpty()) return DiaryContraceptionSnapshot(
            explanation = "Choose the method(s) you use in Profile and record your tracker history. Cover is unknown."
        )
        val snapshots = methods.map { method ->
            when (method) {
                "COC" -> {
                    // Entries after the encounter day are dropped. The OR keeps any saved flag and
                    // adds one only on the encounter day when no condom was used, so the date-only
                    // entry point (condomUsed = true) leaves every log unchanged.
                    val entries = logs.coc.filter { it.epochDay <= encounterEpochDay }.map {
                        it.copy(unprotectedSexWeek1 = it.unprotectedSexWeek1 || (it.epochDay == encounterEpochDay && !condomUsed))
                    }
                    val status = CocStatus.from(entries, encounterEpochDay, encounterEpochDay)
                    // Each past entry in pack weeks 1–3 with no planned break is checked on its
                    // own. Any unprotected one counts as a known gap and adds its advice, even if
                    // the current status looks fine.
                    val historic = entries.filter { it.plannedBreakDays == null && it.weekOfPack in 1..3 }
                        .map { CocStatus.from(it.takenToday, it.vomitingOrDiarrhoea, it.missedWindow, it.weekOfPack, it.unprotectedSexWeek1) }
                    history(status.history!!, status.advice + historic.filter { !it.protected }.flatMap { it.advice },
                        historic.any { !it.protected }, "Combined pill")
                }
                "POP" -> {
                    val entries = logs.pop.filter { it.epochDay <= encounterEpochDay }
                    val status = PopStatus.from(entries, encounterEpochDay, encounter.atZone(zone).toInstant(), zone)
                    // Only entries with a non-negative `hoursLate` are checked again one by one.
                    val historic = entries.filter { it.hoursLate >= 0 }.map {
                        PopStatus.from(it.type, it.takenToday, it.hoursLate, it.vomitingOrDiarrhoea)
                    }
                    history(status.history!!, status.advice + historic.filter { !it.protected }.flatMap { it.advice },
                        historic.any { !it.protected }, "Mini pill")
                }
                "DEPO" -> {
                    // Only the most recent injection on or before the encounter day is checked.
                    val latest = logs.depo.filter { it.epochDay <= encounterEpochDay }.maxByOrNull { it.epochDay }
                        ?: return@map DiaryContraceptionSnapshot(explanation = "No injection recorded on or before the encounter.")
                    val status = DepoStatus.from(latest, java.time.LocalDate.ofEpochDay(encounterEpochDay))
                    // Only a RED light counts as not covered; every other light is treated as
                    // covered.
                    val coverage = if (status.light == DepoTrafficLight.RED) DiaryCoverage.NOT_COVERED else DiaryCoverage.COVERED
                    DiaryContraceptionSnapshot(coverage, "Injection tracker: ${status.headline.lowercase()}. Guidance only; check with the clinic if unsure.")
                }
                "RING", "PATCH" -> {
                    // This is safe because the branch only matches the exact strings "RING" and
                    // "PATCH".
                    val chcMethod = CHCMethod.valueOf(method)
                    val entries = logs.chc.filter { it.method == chcMethod && it.epochDay <= encounterEpochDay }
                        .map { it.copy(unprotectedSex = it.unprotectedSex || (it.epochDay == encounterEpochDay && !condomUsed)) }
                    val status = CHCMethodStatus.from(entries, chcMethod, encounterEpochDay, encounterEpochDay,
                        encounter.atZone(zone).toInstant(), zone)
                    val historic = entries.filter { it.plannedBreakDays == null && it.weekOfUse in 1..3 }
                        .map { CHCMethodStatus.from(chcMethod, it.missedWindow, it.weekOfUse, it.unprotectedSex) }
                    history(status.history!!, status.advice + historic.filter { !it.protected }.flatMap { it.advice },
                        historic.any { !it.protected }, chcMethod.label)
                }
                else -> DiaryContraceptionSnapshot(
                    explanation = "Cover for this method cannot be established here. Coil thread checks alone do not confirm contraception cover."
                )
            }
        }
        // The first covered snapshot is returned as it stands, so the other methods' explanations
        // and advice are dropped. For example, a covered COC plus a RED DEPO returns only the COC
        // snapshot.
        val covered = snapshots.firstOrNull { it.coverage == DiaryCoverage.COVERED }
        if (covered != null) return covered
        // With no covered method, any NOT_COVERED wins over UNKNOWN. For example, POP NOT_COVERED
        // plus RING UNKNOWN gives NOT_COVERED.
        val coverage = when {
            snapshots.any { it.coverage == DiaryCoverage.NOT_COVERED } -> DiaryCoverage.NOT_COVERED
            else -> DiaryCoverage.UNKNOWN
        }
        return DiaryContraceptionSnapshot(
            coverage = coverage,
            explanation = snapshots.joinToString("\n") { it.explanation },
            advice = snapshots.flatMap { it.advice }.distinct(),
        )
    }

    /**
     * A protected status gives COVERED with only its guidance. Otherwise a known gap gives
     * NOT_COVERED and no gap gives UNKNOWN, both with the merged advice after duplicates are
     * removed.
     */
    private fun history(
        status: TrackerHistoryAssessment,
        advice: List<String>,
        knownGap: Boolean,
        methodName: String,
    ): DiaryContraceptionSnapshot = DiaryContraceptionSnapshot(
        when {
            status.protected -> DiaryCoverage.COVERED
            knownGap -> DiaryCoverage.NOT_COVERED
            else -> DiaryCoverage.UNKNOWN
        },
        "$methodName: ${status.headline}. Saved history is guidance only; logs do not establish dose timing relative to sex.",
        if (status.protected) listOf(status.guidance) else advice.distinct()
    )
}
