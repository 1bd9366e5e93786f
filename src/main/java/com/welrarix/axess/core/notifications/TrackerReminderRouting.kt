package com.welrarix.axess.core.notifications

// Returns the reminder id for an open action on a planned reminder, otherwise null.
object TrackerReminderRouting {
    /**
     * a null or other action, or an id outside the plan, gives null.
     */
    fun reminderId(action: String?, id: Int): Int? =
        if (action == "com.welrarix.axess.TRACKER_OPEN" && Reminder.fromId(id) in TrackerReminderPlan.reminders) id else null
}
