/*
 * Keeps the thread reminder settings as one JSON string in private shared preferences and mirrors
 * them in a state flow for observers. One instance per process is built from the application
 * context through double-checked locking. Save and reset commit synchronously and then update the
 * flow and the thread check reminder, all under the reminder manager's lock.
 */
package com.welrarix.axess.core.data

import android.content.Context
import android.content.SharedPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the thread reminder settings and reschedules the thread check reminder when they change.
 */
class ThreadReminderSettingsStore private constructor(private val context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Storage is read once, at construction, so later changes reach observers only through save
     * and reset.
     */
    private val mutableSettings = MutableStateFlow(load())
    val settings: StateFlow<ThreadReminderSettings> = mutableSettings.asStateFlow()

    fun save(value: ThreadReminderSettings): Boolean = synchronized(TrackerReminderManager) {
        val saved = preferences.edit().putString(KEY, json.encodeToString(value)).commit()
        // If the commit fails, the flow and the reminder schedule stay as they were, so they still
        // match storage.
        if (!saved) return false
        // Reschedule only after the new settings are committed.
        TrackerReminderManager.stop(context, Reminder.THREAD_CHECK)
        mutableSettings.value = value
        // Any consent other than YES leaves the reminder stopped.
        if (value.consent == ThreadReminderConsent.YES) {
            TrackerReminderManager.resume(context, listOf(Reminder.THREAD_CHECK))
        }
        true
    }

    fun reset(): Boolean = synchronized(TrackerReminderManager) {
        // The reminder is stopped before the key is cleared, so it stays stopped even when the
        // commit fails and the old settings remain.
        TrackerReminderManager.stop(context, Reminder.THREAD_CHECK)
        val cleared = preferences.edit().remove(KEY).commit()
        if (!cleared) return false
        mutableSettings.value = ThreadReminderSettings()
        true
    }

    /**
     * A missing key or JSON that fails to decode falls back to the default settings, and the
     * decoder ignores unknown keys.
     */
    private fun load(): ThreadReminderSettings = preferences.getString(KEY, null)
        ?.let { runCatching { json.decodeFromString<ThreadReminderSettings>(it) }.getOrNull() }
        ?: ThreadReminderSettings()

    companion object {
        const val PREFERENCES_NAME = "axess_thread_reminders"

        @Volatile
        private var instance: ThreadReminderSettingsStore? = null

        fun get(context: Context): ThreadReminderSettingsStore = instance ?: synchronized(this) {
            instance ?: ThreadReminderSettingsStore(context.applicationContext).also { instance = it }
        }

        private const val KEY = "settings.v1"
    }
}
