/*
 * Lists the calendar's trackers, each with a label, a segment and, for contraception trackers, a
 * method. Declaration order matters because lookups that take the first tracker matching a segment
 * return the earliest one.
 */
package com.welrarix.axess.feature.track

enum class CalendarTracker(
    val label: String,
    val segment: Segment,
    val method: ContraceptionMethod? = null
) {
    PERIOD("Period", Segment.PERIOD),
    COC("COC — combined pill", Segment.CONTRACEPTION, ContraceptionMethod.COC),
    POP("POP — mini pill", Segment.CONTRACEPTION, ContraceptionMethod.POP),
    DEPO("DEPO injection", Segment.CONTRACEPTION, ContraceptionMethod.DEPO),
    PREP("PrEP", Segment.PREP),
    DIARY("Sex diary", Segment.DIARY),
    COIL("Coil thread check", Segment.CONTRACEPTION, ContraceptionMethod.COIL),
    RING("Ring", Segment.CONTRACEPTION, ContraceptionMethod.RING),
    PATCH("Patch", Segment.CONTRACEPTION, ContraceptionMethod.PATCH);

    /**
     * DIARY and COIL are the only trackers that report false.
     */
    val supportsEdit: Boolean
        get() = this != DIARY && this != COIL

    /**
     * This when has no else branch, so a new tracker will not compile until it is mapped here. COC
     * and POP share PILLS.
     */
    val category: CalendarCategory
        get() = when (this) {
            PERIOD -> CalendarCategory.PERIOD
            COC, POP -> CalendarCategory.PILLS
            DEPO -> CalendarCategory.DEPO
            PREP -> CalendarCategory.PREP
            DIARY -> CalendarCategory.DIARY
            COIL -> CalendarCategory.THREADS
            RING -> CalendarCategory.RING
            PATCH -> CalendarCategory.PATCH
        }
}
