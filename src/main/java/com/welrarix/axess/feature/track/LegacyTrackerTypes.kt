package com.welrarix.axess.feature.track

/**
 * Resolves a segment and optional method into its calendar tracker; contraception without a
 * method resolves to the DEPO tracker.
 */
fun calendarTrackerFor(
    segment: Segment,
    method: ContraceptionMethod?
): CalendarTracker? = CalendarTracker.entries.firstOrNull { option ->
    option.segment == segment && (segment != Segment.CONTRACEPTION || option.method == (method ?: ContraceptionMethod.DEPO))
}

/** Lists the contraception methods the calendar offers for the given preferences. */
fun calendarAvailableMethods(
    tracked: Set<String>,
    requested: ContraceptionMethod?,
    configured: Boolean = false,
    historicalTrackers: Set<CalendarTracker> = emptySet(),
    showAll: Boolean = false
): List<ContraceptionMethod> =
    CalendarPreferencePolicy(tracked, configured, historicalTrackers).methods(requested, showAll)
