package com.welrarix.axess.feature.track

/**
 * Filters tracker visibility: all trackers are available on first open or when stored values
 * are unknown, otherwise only selected trackers and saved occurrence types.
 */
class CalendarPreferencePolicy(
    trackedMethods: Set<String> = emptySet(),
    configured: Boolean = false,
    historicalTrackers: Set<CalendarTracker> = emptySet()
) {
    private val knownMethods = ContraceptionMethod.entries.map { it.name }.toSet()
    /**
     * Any stored name that is not a ContraceptionMethod shows every tracker, as does an
     * unconfigured empty set. A configured empty set hides all method trackers.
     */
    private val showAllKnownTrackers = (!configured && trackedMethods.isEmpty()) || !knownMethods.containsAll(trackedMethods)

    val trackers: List<CalendarTracker> = CalendarTracker.entries.filter { tracker ->
        val method = tracker.method
        // Trackers without a method (period, PrEP, diary) are always listed.
        method == null ||
            showAllKnownTrackers ||
            trackedMethods.contains(method.name) ||
            historicalTrackers.contains(tracker)
    }

    val categories: Set<CalendarCategory> = trackers.map { it.category }.toSet()

    fun methods(requested: ContraceptionMethod? = null, showAll: Boolean = false): List<ContraceptionMethod> {
        val tracked = trackers.mapNotNull { it.method }.toSet()
        // Results keep ContraceptionMethod declaration order. The requested method is listed even
        // when it is not tracked.
        return ContraceptionMethod.entries.filter { method ->
            showAll || method in tracked || method == requested
        }
    }
}
