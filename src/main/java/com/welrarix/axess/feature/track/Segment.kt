/*
 * Lists the track sections, each paired with the short label shown for it.
 */
package com.welrarix.axess.feature.track

enum class Segment(val label: String) {
    CALENDAR("Calendar"),
    PERIOD("Period"),
    CONTRACEPTION("Contra."),
    PREP("PrEP"),
    DIARY("Diary"),
}
