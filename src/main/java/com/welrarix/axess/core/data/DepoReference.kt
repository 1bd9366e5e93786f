package com.welrarix.axess.core.data

/** Shared injection reminder wording and small scheduling rules. */
object DepoReference {
    /**
     * Shown at injection day + 98 (14 × 7 days), the final covered day. The overdue caution
     * follows one day later.
     */
    const val LAST_COVERAGE_CAUTION =
        "Today is the last day of the recorded 14-week coverage window. If your next injection is not given in time, you may be at risk of pregnancy. Contact your clinic to arrange it; use condoms if it is late."

    const val OVERDUE_CAUTION =
        "Your injection is late. You might not be protected. Use condoms and book your injection as soon as you can. Had sex since missing it? Get emergency contraception as soon as possible. A copper coil from an axess clinic works best. Pills are free from pharmacies."

    /**
     * The wording promises one window for every type, so DepoReminderPlan takes no type and always
     * uses the same 98-day window.
     */
    const val TYPE_HELP =
        "Depo-Provera is injected into a muscle (IM); Sayana Press is injected under the skin (SC). Not sure? Check with your clinic or the person who gave your injection. This tracker uses 14 weeks for all three choices."

    /**
     * True when the injection day has passed and no logged day falls between the
     * injection day and today (inclusive).
     */
    fun needsBleedingPrompt(injectionDay: Long, loggedDays: List<Long>, today: Long): Boolean =
        injectionDay <= today && loggedDays.none { it in injectionDay..today }
}
