/*
 * Defines calendar data categories, each with a fixed display string rather than a resource id.
 */
package com.welrarix.axess.feature.track

/** Calendar data categories. */
enum class CalendarCategory(val label: String) {
    PERIOD("Period"),
    PILLS("Pills"),
    DEPO("DEPO"),
    PREP("PrEP"),
    DIARY("Diary"),
    THREADS("Threads"),
    RING("Ring"),
    PATCH("Patch"),
}
