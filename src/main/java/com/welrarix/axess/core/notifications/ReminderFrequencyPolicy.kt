/*
 * Decides, for each category, which frequencies it offers, which is the default, and which label
 * and description strings it shows. resolve turns a stored key or legacy values into a valid
 * frequency. The other functions turn a frequency into concrete reminder days, or into
 * keep-or-drop decisions, for depo, PrEP, change-by, patch/ring, thread-check and STI reminders.
 * Days are passed as Long day values. Each options list keeps the declaration order of
 * ReminderFrequency, and resolve relies on that order when it downgrades an unsupported frequency.
 */
package com.welrarix.axess.core.notifications

import androidx.annotation.StringRes
import com.welrarix.axess.R
import com.welrarix.axess.core.data.PrepReminderPlanItem

/**
 * Converts user facts (start date, change day, screening dates) plus a user
 * frequency into due/follow-up days, and maps frequencies to their labels.
 */
object ReminderFrequencyPolicy {
    /**
     * Every list starts with OFF and keeps enum order.
     */
    fun options(category: NotificationPreferences.Category): List<ReminderFrequency> = when (category) {
        NotificationPreferences.Category.PILLS,
        NotificationPreferences.Category.CONTRACEPTION_STATUS,
        ->
            listOf(ReminderFrequency.OFF, ReminderFrequency.ONCE, ReminderFrequency.GENTLE, ReminderFrequency.STANDARD)
        NotificationPreferences.Category.PREP ->
            listOf(ReminderFrequency.OFF, ReminderFrequency.GENTLE, ReminderFrequency.STANDARD)
        NotificationPreferences.Category.THREAD_CHECK ->
            listOf(ReminderFrequency.OFF, ReminderFrequency.STANDARD)
        NotificationPreferences.Category.STI_TESTING ->
            listOf(ReminderFrequency.OFF, ReminderFrequency.ONCE, ReminderFrequency.STANDARD)
        NotificationPreferences.Category.CERVICAL_SCREENING ->
            listOf(ReminderFrequency.OFF, ReminderFrequency.ONCE)
    }

    /**
     * Every default is in its category's options, so setCategoryEnabled can pass it to
     * setFrequency without failing the require check.
     */
    fun default(category: NotificationPreferences.Category): ReminderFrequency = when (category) {
        NotificationPreferences.Category.STI_TESTING,
        NotificationPreferences.Category.CERVICAL_SCREENING,
        -> ReminderFrequency.ONCE
        else -> ReminderFrequency.STANDARD
    }

    /** Label shown for a frequency within a category. */
    @StringRes
    fun labelRes(
        category: NotificationPreferences.Category,
        frequency: ReminderFrequency,
    ): Int = when {
        // Branch order matters: OFF is handled first, then PrEP. So PREP STANDARD shows
        // prep_daily, PREP GENTLE shows prep_checkins, STI ONCE shows reminder_frequency_on, STI
        // STANDARD shows sti_repeat, and PILLS GENTLE falls through to the enum's own label.
        frequency == ReminderFrequency.OFF -> R.string.reminder_frequency_off
        category == NotificationPreferences.Category.PREP &&
            frequency == ReminderFrequency.STANDARD -> R.string.reminder_frequency_prep_daily
        category == NotificationPreferences.Category.PREP -> R.string.reminder_frequency_prep_checkins
        frequency == ReminderFrequency.ONCE &&
            category in listOf(
        NotificationPreferences.Category.STI_TESTING,
        NotificationPreferences.Category.CERVICAL_SCREENING,
    ) -> R.string.reminder_frequency_on
        category == NotificationPreferences.Category.STI_TESTING ->
            R.string.reminder_frequency_sti_repeat
        category == NotificationPreferences.Category.THREAD_CHECK ->
            R.string.reminder_frequency_on
        else -> frequency.labelRes
    }

    /**
     * Picks an explanatory line, with category-specific wording where one exists and a generic
     * line for that frequency otherwise.
     */
    @StringRes
    fun descriptionRes(
        category: NotificationPreferences.Category,
        frequency: ReminderFrequency,
    ): Int = when (frequency) {
        ReminderFrequency.OFF -> R.string.reminder_frequency_off_line
        ReminderFrequency.ONCE -> when (category) {
            NotificationPreferences.Category.CONTRACEPTION_STATUS ->
                R.string.reminder_frequency_once_status_line
            NotificationPreferences.Category.STI_TESTING ->
                R.string.reminder_frequency_once_sti_line
            NotificationPreferences.Category.CERVICAL_SCREENING ->
                R.string.reminder_frequency_once_cervical_line
            else -> R.string.reminder_frequency_once_line
        }
        ReminderFrequency.GENTLE -> when (category) {
            NotificationPreferences.Category.CONTRACEPTION_STATUS ->
                R.string.reminder_frequency_gentle_status_line
            NotificationPreferences.Category.PREP ->
                R.string.reminder_frequency_gentle_prep_line
            else -> R.string.reminder_frequency_gentle_line
        }
        ReminderFrequency.STANDARD -> when (category) {
            NotificationPreferences.Category.CONTRACEPTION_STATUS ->
                R.string.reminder_frequency_standard_status_line
            NotificationPreferences.Category.PREP ->
                R.string.reminder_frequency_standard_prep_line
            NotificationPreferences.Category.THREAD_CHECK ->
                R.string.reminder_frequency_standard_thread_line
            NotificationPreferences.Category.STI_TESTING ->
                R.string.reminder_frequency_standard_sti_line
            else -> R.string.reminder_frequency_standard_line
        }
    }

    fun resolve(
        category: NotificationPreferences.Category,
        stored: String?,
        legacyEnabled: Boolean?,
        legacyIntensity: String?,
    ): ReminderFrequency {
        // An unrecognised stored key is treated as if nothing was stored, and the value falls back
        // to migration.
        if (stored != null) {
            val saved = ReminderFrequency.entries.firstOrNull { it.key == stored }
                ?: return migrate(category, legacyEnabled, legacyIntensity)
            // An unsupported saved value is downgraded to the highest offered value not above it.
            // For example, "gentle" saved for STI_TESTING becomes ONCE, and "standard" for
            // CERVICAL_SCREENING becomes ONCE.
            return if (saved in options(category)) saved
            else options(category).lastOrNull { it.ordinal <= saved.ordinal } ?: ReminderFrequency.OFF
        }
        return migrate(category, legacyEnabled, legacyIntensity)
    }

    fun migrate(
        category: NotificationPreferences.Category,
        legacyEnabled: Boolean?,
        legacyIntensity: String?,
    ): ReminderFrequency = when {
        // An explicit legacy false wins over any intensity. The intensity is compared in upper
        // case, unlike the lower-case frequency keys.
        legacyEnabled == false -> ReminderFrequency.OFF
        legacyIntensity == "GENTLE" &&
            options(category).contains(ReminderFrequency.GENTLE) ->
            ReminderFrequency.GENTLE
        else -> default(category)
    }

    fun followUpDays(frequency: ReminderFrequency, start: Long, through: Long): List<Long> {
        // A range that ends before it starts gives no days, for every frequency.
        if (through < start) return emptyList()
        return when (frequency) {
            ReminderFrequency.OFF -> emptyList()
            ReminderFrequency.ONCE -> listOf(start)
            // Keeps the days whose offset from start is 0 or 3 mod 7, searching only the last 741
            // days up to through. For example, start=0 and through=10 give [0, 3, 7, 10].
            ReminderFrequency.GENTLE -> (maxOf(start, through - 740)..through)
                .filter { (it - start) % 7 in listOf(0L, 3L) }
            ReminderFrequency.STANDARD -> TrackerReminderPlan.followUpDays(start, through)
        }
    }

    /**
     * ONCE keeps only the "due" milestone, GENTLE keeps three named milestones, and STANDARD keeps
     * them all.
     */
    fun keepsDepoMilestone(frequency: ReminderFrequency, id: String): Boolean = when (frequency) {
        ReminderFrequency.OFF -> false
        ReminderFrequency.ONCE -> id == "due"
        ReminderFrequency.GENTLE -> id in setOf("two-weeks-before", "due", "last-coverage")
        ReminderFrequency.STANDARD -> true
    }

    /**
     * ONCE sends no overdue reminders here, although followUpDays would return [start] for it.
     */
    fun depoOverdueDays(frequency: ReminderFrequency, start: Long, through: Long): List<Long> =
        when (frequency) {
            ReminderFrequency.ONCE -> emptyList()
            else -> followUpDays(frequency, start, through)
        }

    fun keepsPrep(frequency: ReminderFrequency, kind: PrepReminderPlanItem.Kind): Boolean =
        when (frequency) {
            ReminderFrequency.OFF -> false
            // Lighter settings drop only the daily-dose items and keep every other PrEP reminder
            // kind.
            ReminderFrequency.ONCE, ReminderFrequency.GENTLE ->
                kind != PrepReminderPlanItem.Kind.DAILY_DOSE
            ReminderFrequency.STANDARD -> true
        }

    /**
     * With changeDay=100: ONCE gives [72], GENTLE gives [72, 100], and STANDARD gives [72, 93,
     * 100].
     */
    fun changeByDays(frequency: ReminderFrequency, changeDay: Long): List<Long> = when (frequency) {
        ReminderFrequency.OFF -> emptyList()
        ReminderFrequency.ONCE -> listOf(changeDay - 28)
        ReminderFrequency.GENTLE -> listOf(changeDay - 28, changeDay)
        ReminderFrequency.STANDARD -> listOf(changeDay - 28, changeDay - 7, changeDay)
    }

    /**
     * A null off day is dropped. For example, off=null and next=21 give [21] for ONCE or GENTLE,
     * and [21, 22] for STANDARD.
     */
    fun patchRingDays(frequency: ReminderFrequency, off: Long?, next: Long): List<Long> = when (frequency) {
        ReminderFrequency.OFF -> emptyList()
        ReminderFrequency.ONCE, ReminderFrequency.GENTLE -> listOfNotNull(off, next)
        ReminderFrequency.STANDARD -> listOfNotNull(off, next, next + 1)
    }

    fun keepsThreadChecks(frequency: ReminderFrequency): Boolean =
        frequency != ReminderFrequency.OFF

    /**
     * Only STANDARD schedules STI follow-ups after the first reminder.
     */
    fun stiFollowUpAfterFirst(frequency: ReminderFrequency): Boolean =
        frequency == ReminderFrequency.STANDARD
}
