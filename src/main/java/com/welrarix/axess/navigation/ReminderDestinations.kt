package com.welrarix.axess.navigation

import com.welrarix.axess.core.data.ThreadDevice
import com.welrarix.axess.core.notifications.Reminder

/** Maps a reminder id to the in-app screen it should open, or null. */
object ReminderDestinations {
    /** thread_check varies by the saved device, so the caller passes it in. */
    fun route(reminderId: Int, threadDevice: ThreadDevice? = null): String? =
        when (Reminder.fromId(reminderId)) {
            // Each hormonal method reminder opens the info page for that method.
            Reminder.DEPO -> Routes.method("injection")
            Reminder.COC -> Routes.method("combined-pill")
            Reminder.POP -> Routes.method("mini-pill")
            Reminder.RING -> Routes.method("ring")
            Reminder.PATCH -> Routes.method("patch")
            Reminder.PREP -> "prep"
            Reminder.THREAD_CHECK -> Routes.method(
                when (threadDevice) {
                    // Only a saved hormonal IUS picks the hormonal coil page; a null or any other
                    // device falls back to copper-coil.
                    ThreadDevice.IUS_HORMONAL -> "hormonal-coil"
                    else -> "copper-coil"
                },
            )
            Reminder.IMPLANT_CHANGE -> Routes.method("implant")
            Reminder.HORMONAL_COIL_CHANGE -> Routes.method("hormonal-coil")
            Reminder.COPPER_COIL_CHANGE -> Routes.method("copper-coil")
            // Both testing reminders open the diary rather than a method page.
            Reminder.STI_TEST, Reminder.HIV_SCREEN -> "diary"
            Reminder.CERVICAL_SCREENING -> "profile"
            // An id with no matching Reminder yields null, so no screen opens.
            null -> null
        }
}
