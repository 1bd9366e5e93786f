package com.welrarix.axess.core.data

import android.content.Context

/**
 * Wipes the stores that hold the user's data on device. [CLEARED_BY] lists every store by
 * name, together with what clears it.
 */
object LocalDataWipe {
    /**
     * Keys are store names and values only describe what clears each one. Nothing here runs a
     * wipe, so a new store needs its own clearing code as well as an entry.
     */
    val CLEARED_BY: Map<String, String> = mapOf(
        "axess_onboarding" to
            "OnboardingStore.reset (setup, language, privacy ack, interests)",
        "axess_trackers" to "TrackerStore.clearAll (every tracker and diary record, the 2026 profile)",
        "axess_diary_reminder" to
            "TrackerStore.clearAll (stopped revision)",
        "axess_tracker_reminders" to
            "TrackerStore.clearAll (TrackerReminderManager.reset: opt-ins, tracker check-in time, delivery state)",
        "axess_thread_reminders" to "TrackerStore.clearAll (ThreadReminderSettingsStore.reset)",
        "axess_notifications" to "resetReminders (cleared, reminders left off)",
        APP_LOCK to "clearOtherLocalData",
        CHAT_PREFS to "clearOtherLocalData",
        CHAT_SECURE_PREFS to "clearOtherLocalData",
        CHAT_HISTORY_DB to "clearOtherLocalData",
    )

    /** Stores cleared by [clearOtherLocalData]. */
    const val APP_LOCK = "axess_app_lock"
    /**
     * getSharedPreferences creates a file that doesn't exist, so a name that doesn't match the
     * chat code's leaves the real file untouched.
     */
    const val CHAT_PREFS = "agent_frontend"
    const val CHAT_SECURE_PREFS = "agent_frontend_secure"
    const val CHAT_HISTORY_DB = "agent_local_history.db"

    /**
     * Clears the app lock and chat preference files and deletes the local chat history
     * database. Throws [IllegalStateException] if a preference file couldn't be cleared.
     */
    fun clearOtherLocalData(context: Context) {
        // commit() is synchronous, so a failed clear is reported right here.
        for (name in listOf(APP_LOCK, CHAT_PREFS, CHAT_SECURE_PREFS)) {
            // The first failure throws and stops the loop, so later files and the database stay as
            // they were.
            check(
                context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit(),
            ) { "Couldn't clear $name" }
        }
        // The false return for a missing database is ignored, so an absent history is not an
        // error.
        context.deleteDatabase(CHAT_HISTORY_DB)
    }
}
