/*
 * Holds the outcome of judging saved tracker history and turns it into user-facing text. The state
 * picks the headline and the source picks the label. Guidance is chosen from protection first and
 * then from requiredHours.
 */
package com.welrarix.axess.core.data

data class TrackerHistoryAssessment(
    val state: State,
    val source: Source,
    val assessedDay: Long,
    val consecutiveSavedDays: Int,
    val recoveryStartDay: Long?,
    val lastIssueDay: Long?,
    val actionRequired: Boolean,
    val notBefore: Long? = null,
    val requiredHours: Int? = null,
    val followUpStartDay: Long? = null
) {
    enum class State { UNKNOWN, BUILDING, PROTECTED_BY_HISTORY, PLANNED_BREAK, TIMING_UNCERTAIN }
    enum class Source { SAVED_TODAY, SAVED_SELECTED_DATE }

    /**
     * Both a history-backed state and a planned break count as protected; UNKNOWN, BUILDING and
     * TIMING_UNCERTAIN do not.
     */
    val `protected`: Boolean get() = state == State.PROTECTED_BY_HISTORY || state == State.PLANNED_BREAK
    val followUpNeeded: Boolean get() = actionRequired

    val sourceLabel: String get() = when (source) {
        Source.SAVED_TODAY -> "Today · saved history only"
        Source.SAVED_SELECTED_DATE -> "Selected date · saved history, not protection now"
    }
    /**
     * For TIMING_UNCERTAIN, a null requiredHours is shown as 48, so the headline reads "48-hour
     * timing not yet verified".
     */
    val headline: String get() = when (state) {
        State.UNKNOWN -> "Protection not verified"
        State.BUILDING -> "Keep using extra protection"
        State.TIMING_UNCERTAIN -> "${requiredHours ?: 48}-hour timing not yet verified"
        State.PROTECTED_BY_HISTORY -> "Protected according to saved history"
        State.PLANNED_BREAK -> "Planned break · protection supported by history"
    }
    /**
     * Branches are tried top to bottom, so a protected state always gets one of the first two
     * messages, even with requiredHours of 168. Any other hours value, including null, falls to
     * the seven-day text, for example "Saved progress: 3/7".
     */
    val guidance: String get() = when {
        `protected` && requiredHours == 48 -> "Saved daily logs support at least 48 elapsed hours of correct use. Exact dose times are not recorded."
        `protected` -> "Based on saved use and any recorded planned break; not a guarantee. Missing or changed use can affect protection."
        requiredHours == 48 -> "Use condoms or avoid sex until 48 hours after restarting correctly. Calendar dates are not dose times: two saved days do not prove 48 hours. The tracker uses the end of the first correct-use day conservatively."
        requiredHours == 168 -> "Use condoms or avoid sex until seven full days (168 hours) of continuous correct use. Date-only logs do not prove start times: the earliest supported boundary is the end of the first recorded correct-use day plus 168 hours. Missing records cannot verify use."
        else -> "Use condoms or avoid sex until 7 consecutive active-use days are completed. Saved progress: $consecutiveSavedDays/7. Missing records cannot verify use; a prescribed break is not a missed dose."
    }
}
