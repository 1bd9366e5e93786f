/*
 * Maps a notification-opening intent to a screen. Only ACTION_OPEN_REMINDER counts: STI_TEST and
 * HIV_SCREEN open the diary, CERVICAL_SCREENING opens the profile, and any other id opens nothing.
 */
package com.welrarix.axess.core.notifications

object ReminderRouting {
    enum class Destination { SEX_DIARY, PROFILE }

    const val ACTION_OPEN_REMINDER = "com.welrarix.axess.OPEN_REMINDER"

    fun destination(action: String?, id: Int): Destination? {
        if (action != ACTION_OPEN_REMINDER) return null
        return when (Reminder.fromId(id)) {
            Reminder.STI_TEST, Reminder.HIV_SCREEN -> Destination.SEX_DIARY
            Reminder.CERVICAL_SCREENING -> Destination.PROFILE
            else -> null
        }
    }
}
