package com.welrarix.axess.core.notifications

/**
 * Decides whether a posting reminder may run. Pure, with no Android
 * dependencies; unknown ids are never allowed.
 */
object ReminderPolicy {
    fun isAllowed(
        id: Int,
        masterEnabled: Boolean,
        isCategoryEnabled: (NotificationPreferences.Category) -> Boolean,
    ): Boolean {
        // Unknown ids are refused; the category callback runs only when master is enabled.
        val reminder = Reminder.fromId(id) ?: return false
        return masterEnabled && isCategoryEnabled(reminder.category)
    }
}
