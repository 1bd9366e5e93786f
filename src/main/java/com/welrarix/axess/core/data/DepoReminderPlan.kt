/*
 * Builds six dated reminder milestones from an injection day and its due day. The coverage-end
 * milestones depend only on the injection day, so they move independently of the due-day ones.
 */
package com.welrarix.axess.core.data

/** Reminder milestones around an injection's due day, sorted by date. */
class DepoReminderPlan(injectionDay: Long, dueDay: Long) {
    data class Milestone(val id: String, val epochDay: Long, val message: String)

    /**
     * Sorting keeps date order when dueDay is not 84 days after the injection.
     */
    val milestones: List<Milestone> = buildList {
        add(Milestone("three-weeks-before", dueDay - 21, "Your next injection is coming up"))
        add(Milestone("two-weeks-before", dueDay - 14, "Your injection is due in 2 weeks — do you have an appointment?"))
        add(Milestone("due", dueDay, "Your injection is due today"))
        val week1 = dueDay + 7
        /**
         * With injectionDay 0 and dueDay 84, week1 is 91, which selects the one-more-week wording.
         * Any other gap selects the generic wording.
         */
        add(Milestone("one-week-after", week1, if (week1 == injectionDay + 91) "You have one more week of protection — do you have an appointment?"
            else "Check your injection dates and contact your clinic to arrange your next injection."))
        /**
         * Coverage is fixed at 98 days from the injection, and the overdue milestone falls one day
         * later.
         */
        add(Milestone("last-coverage", injectionDay + 98, DepoReference.LAST_COVERAGE_CAUTION))
        add(Milestone("overdue", injectionDay + 99, DepoReference.OVERDUE_CAUTION))
    }.sortedBy { it.epochDay }

    companion object {
        const val ONGOING_REMINDERS_PER_WEEK = 2
        const val OVERDUE_DAILY_REMINDER_COUNT = 7
    }
}
