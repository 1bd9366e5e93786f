/*
 * Stores reminder settings in one private SharedPreferences file: a master switch, a frequency per
 * category, and a shared flag for showing specifics in notifications. Reads go through
 * ReminderFrequencyPolicy and NotificationPrivacyMigration, which fall back to older keys when the
 * newer key was never written. Writes take effect right away: switching reminders or a category
 * off cancels them through ReminderScheduler, and switching them on resumes them through
 * TrackerReminderManager. Changing the detail flag cancels notifications already posted. isEnabled
 * combines the master switch with the category check for a single reminder id.
 */
package com.welrarix.axess.core.notifications

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import com.welrarix.axess.R

object NotificationPreferences {
    const val PREFS = "axess_notifications"
    private const val KEY_MASTER = "master_enabled"
    private const val KEY_SHOW_DETAILS = "show_details"
    /**
     * Key in the separate tracker preferences file that held the show-details choice before it
     * moved here; showDetails reads it once and then removes it.
     */
    private const val LEGACY_TRACKER_SHOW_DETAILS = "showDetails"
    /**
     * Older global setting that affects migration only when it reads "GENTLE" and the category
     * offers GENTLE.
     */
    private const val LEGACY_KEY_INTENSITY = "intensity"

    /** User-facing classes of reminder. */
    enum class Category(val key: String, @StringRes val labelRes: Int) {
        /**
         * Each key is built into stored preference names such as "frequency_pills", so renaming a
         * key loses the saved settings.
         */
        PILLS("pills", R.string.reminder_cat_pills),
        PREP("prep", R.string.reminder_cat_prep),
        THREAD_CHECK("thread_check", R.string.reminder_cat_thread),
        STI_TESTING("sti_testing", R.string.reminder_cat_sti),
        CONTRACEPTION_STATUS("contraception_status", R.string.reminder_cat_contraception),
        CERVICAL_SCREENING("cervical_screening", R.string.reminder_cat_cervical),
    }

    /**
     * For example, STI_TESTING gives "frequency_sti_testing", which holds a ReminderFrequency key
     * string.
     */
    private fun frequencyKey(category: Category): String =
        "frequency_${category.key}"

    /**
     * Older on/off boolean for each category; this object only reads it, as a migration input.
     */
    private fun legacyCategoryKey(category: Category): String =
        "category_${category.key}"

    /**
     * Reminders count as on when the master switch was never written.
     */
    fun remindersEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MASTER, true)

    fun setRemindersEnabled(context: Context, enabled: Boolean) {
        // apply updates the in-memory value at once, so the scheduling calls below already see the
        // new switch state.
        prefs(context).edit().putBoolean(KEY_MASTER, enabled).apply()
        if (!enabled) {
            ReminderScheduler.cancelAll(context)
        } else {
            // Re-enabling resumes every reminder in the tracker plan and restores the diary
            // reminders.
            TrackerReminderManager.resume(context, TrackerReminderPlan.reminders)
            DiaryReminderManager.restore(context)
        }
    }

    /**
     * A stored frequency key wins; the legacy values matter only when that key is missing or
     * unreadable.
     */
    fun frequency(context: Context, category: Category): ReminderFrequency {
        val prefs = prefs(context)
        return ReminderFrequencyPolicy.resolve(
            category,
            stored = prefs.getString(frequencyKey(category), null),
            legacyEnabled = prefs.takeIf { it.contains(legacyCategoryKey(category)) }
                ?.getBoolean(legacyCategoryKey(category), true),
            legacyIntensity = prefs.getString(LEGACY_KEY_INTENSITY, null),
        )
    }

    fun setFrequency(context: Context, category: Category, frequency: ReminderFrequency) {
        // Throws IllegalArgumentException for a frequency the category does not offer, such as
        // GENTLE for THREAD_CHECK.
        require(frequency in ReminderFrequencyPolicy.options(category)) {
            "$frequency is not offered for $category"
        }
        // The old value is read before the write so the STI comparison below can see whether
        // anything changed.
        val previous = frequency(context, category)
        // commit writes synchronously, so the cancel and resume calls below read the new
        // frequency.
        prefs(context).edit().putString(frequencyKey(category), frequency.key).commit()
        if (frequency == ReminderFrequency.OFF) {
            ReminderScheduler.cancelCategory(context, category)
        } else {
            // A category can own several reminders; for STI_TESTING this resumes both STI_TEST and
            // HIV_SCREEN.
            TrackerReminderManager.resume(context, Reminder.forCategory(category))
            // The diary is restored only when the STI frequency actually changes, for example from
            // ONCE to STANDARD.
            if (category == Category.STI_TESTING && previous != frequency) DiaryReminderManager.restore(context)
        }
    }

    /** Boolean toggle: off maps to OFF; on keeps the current frequency, or the category default if it was OFF. */
    fun setCategoryEnabled(context: Context, category: Category, enabled: Boolean) {
        val frequency = frequency(context, category)
        setFrequency(
            context,
            category,
            when {
                !enabled -> ReminderFrequency.OFF
                // For example, re-enabling CERVICAL_SCREENING after OFF gives ONCE, while enabling
                // a PREP already on GENTLE keeps GENTLE.
                frequency == ReminderFrequency.OFF -> ReminderFrequencyPolicy.default(category)
                else -> frequency
            },
        )
    }

    fun isCategoryEnabled(context: Context, category: Category): Boolean =
        frequency(context, category) != ReminderFrequency.OFF

    /**
     * Whether the reminder with this id may run: the master switch and the
     * reminder's category must both be on.
     */
    fun isEnabled(context: Context, reminderId: Int): Boolean =
        ReminderPolicy.isAllowed(reminderId, remindersEnabled(context)) { isCategoryEnabled(context, it) }

    /**
     * Shared opt-in for showing specifics in notifications. Defaults to false.
     * If the key was never written, the decided value is persisted once and the
     * old tracker-only key is removed.
     */
    fun showDetails(context: Context): Boolean {
        val prefs = prefs(context)
        // Once the key exists, its value is returned and the legacy file is never read again.
        if (prefs.contains(KEY_SHOW_DETAILS)) return prefs.getBoolean(KEY_SHOW_DETAILS, false)
        val trackerPrefs = context.getSharedPreferences("axess_tracker_reminders", Context.MODE_PRIVATE)
        // stored is null here because the contains check above failed.
        val stored = NotificationPrivacyMigration.showDetails(
            stored = null,
            legacyTracker = trackerPrefs.takeIf { it.contains(LEGACY_TRACKER_SHOW_DETAILS) }
                ?.getBoolean(LEGACY_TRACKER_SHOW_DETAILS, false),
        )
        // The legacy key is removed only if the new key was committed, so after a failed write the
        // old choice is still there to read next time.
        val written = prefs.edit().putBoolean(KEY_SHOW_DETAILS, stored).commit()
        if (written) {
            trackerPrefs.edit().remove(LEGACY_TRACKER_SHOW_DETAILS).commit()
        }
        return stored
    }

    fun setShowDetails(context: Context, enabled: Boolean) {
        // Compared before writing; the first call to showDetails may itself migrate and persist a
        // value.
        val changed = showDetails(context) != enabled
        prefs(context).edit().putBoolean(KEY_SHOW_DETAILS, enabled).commit()
        // When the detail level changes, clear notifications already shown with the old level.
        if (!changed) return
        TrackerReminderManager.clearAllShown(context)
        val nm = NotificationManagerCompat.from(context)
        // These three reminders and the test notification are cancelled by id, so none stays on
        // screen with the old level of detail.
        listOf(Reminder.STI_TEST, Reminder.CERVICAL_SCREENING, Reminder.HIV_SCREEN).forEach {
            nm.cancel(it.id)
        }
        nm.cancel(ReminderScheduler.TEST_NOTIFICATION_ID)
    }

    /**
     * Every read and write here uses this same private file, named by PREFS.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
