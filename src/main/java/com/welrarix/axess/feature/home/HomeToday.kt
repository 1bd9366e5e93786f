/*
 * Works out what the Today page shows from an AxessTracking snapshot, the user's interests and a
 * date the caller passes in, so the result depends only on its arguments. headline and
 * nextBleedGuess check the same two conditions, the bleeding interest and bleed prediction, and
 * both read the cycle estimate from cycleInfo. cards runs a fixed series of checks and adds a card
 * for each one that is due, so the list keeps the order of the checks.
 */
package com.welrarix.axess.feature.home

import com.welrarix.axess.core.data.AxessDates
import com.welrarix.axess.core.data.AxessDiary
import com.welrarix.axess.core.data.AxessInterest
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessProtection
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.cycleInfo
import com.welrarix.axess.core.data.injectionStatus
import com.welrarix.axess.core.data.patchRingNext
import com.welrarix.axess.core.data.InjectionStatus
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.feature.services.ClinicKind
import java.time.LocalDate
import java.time.temporal.ChronoUnit.DAYS

/** Pure "what's true today" logic. No storage, no clock. */
object HomeToday {

    /**
     * Searched in this order for a change-by date, and the first one in range wins, so an implant
     * is shown ahead of either coil.
     */
    private val CHANGE_METHODS = listOf(
        AxessMethod.IMPLANT, AxessMethod.COPPER_COIL, AxessMethod.HORMONAL_COIL,
    )

    /** The headline for the Today page. */
    fun headline(t: AxessTracking, interests: Set<AxessInterest>, today: LocalDate): HomeHeadline {
        if (AxessInterest.BLEEDING in interests && t.predictsBleeds) {
            // If there is not enough history for a cycle estimate, the headline falls back to the
            // plain greeting.
            val info = cycleInfo(t.days, today) ?: return HomeHeadline.Hello
            return if (t.day(today).bled) {
                // The day count starts at one, so a bleed that began three days before today shows
                // as day 4.
                HomeHeadline.BleedDay(day = DAYS.between(info.lastStart, today).toInt() + 1)
            } else {
                val n = DAYS.between(today, info.next).toInt()
                // n is zero or negative once the predicted date has come or passed, so an overdue
                // bleed reads as today rather than as a negative count.
                if (n <= 0) HomeHeadline.BleedToday else HomeHeadline.BleedIn(n)
            }
        }
        return HomeHeadline.Hello
    }

    /** A forward guess at the next bleed date, unless bleeding today. */
    fun nextBleedGuess(t: AxessTracking, interests: Set<AxessInterest>, today: LocalDate): LocalDate? {
        // Uses the same conditions as headline, so no guess appears when the headline would not
        // show bleed information.
        if (AxessInterest.BLEEDING !in interests || !t.predictsBleeds) return null
        if (t.day(today).bled) return null
        return cycleInfo(t.days, today)?.next
    }

    /** The due cards for today. */
    fun cards(
        t: AxessTracking,
        interests: Set<AxessInterest>,
        today: LocalDate,
        threadRemindersOn: Boolean,
        ageGroup: String? = null,
    ): List<DueCard> = buildList {
        if (t.tracksPregnancy) add(DueCard.ProtectionStatus(AxessProtection.on(t, today, today)))
        if (AxessInterest.BASICS in interests) add(DueCard.NeedToKnows)
        if (AxessInterest.CONTRACEPTION in interests && t.methods.isEmpty()) add(DueCard.WhichMethod)
        t.methods.firstOrNull { it.isCoil }?.let { coil ->
            if (t.dates[AxessDates.fitted(coil)] != null && threadRemindersOn) {
                // The most recent day that has any threads entry logged.
                val lastLogged = t.days.filterValues { it.threads != null }.keys.maxOrNull()
                // A check is due if none was ever logged or the last one is 30 or more days old:
                // logged 30 days ago is due, 29 days ago is not.
                val dueCheck = lastLogged == null || DAYS.between(lastLogged, today) >= 30
                if (dueCheck) add(DueCard.Threads(coil))
            }
        }
        var changeSoon: DueCard.ChangeSoon? = null
        for (m in CHANGE_METHODS) {
            val due = t.dates[AxessDates.changeBy(m)] ?: continue
            if (!t.has(m)) continue
            // A past change date gives a negative gap and also passes, so an overdue device keeps
            // showing.
            if (DAYS.between(today, due) <= 30) {
                changeSoon = DueCard.ChangeSoon(m, due)
                break
            }
        }
        changeSoon?.let { add(it) }
        for (m in listOf(AxessMethod.PATCH, AxessMethod.RING)) {
            if (!t.has(m)) continue
            val next = patchRingNext(m, t.dates[m.id], t.patchNumber) ?: continue
            // A due change is checked before a due removal, so each method adds at most one card.
            if (next.next.isDue(today)) add(DueCard.PatchRing(m, off = false))
            else if (next.off.isDue(today)) add(DueCard.PatchRing(m, off = true))
        }
        if ((AxessInterest.PREP in interests || t.usesPrep) && !t.day(today).prep) add(DueCard.Prep)
        t.methods.firstOrNull { it.isPill }?.let { pill ->
            val mark = t.day(today).pill
            // Any mark other than taken or a break day, including no entry at all, brings up the
            // pill card.
            if (mark != PillMark.TAKEN && mark != PillMark.BREAK) add(DueCard.Pill(pill))
        }
        if (t.has(AxessMethod.INJECTION)) {
            t.dates["injection"]?.let { lastInjection ->
                val shot = injectionStatus(lastInjection, today)
                if (shot.status != InjectionStatus.FINE && shot.status != InjectionStatus.STARTED) {
                    add(DueCard.Injection(shot))
                }
            }
        }
        // Only the first due test becomes a card.
        AxessDiary.due(t, today).firstOrNull()?.let { add(DueCard.StiTest(it)) }
        if (ageGroup in ClinicKind.YOUTH_AGES) add(DueCard.Youth)
    }

    /**
     * A null date is never due; a date on or before today is.
     */
    private fun LocalDate?.isDue(today: LocalDate): Boolean = this != null && !isAfter(today)
}
