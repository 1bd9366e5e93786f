/*
 * Loads each notification string into a NotificationCopy, so the builder works with plain text
 * rather than resource ids. from reads the strings through an Android Context, while load accepts
 * any id-to-string lookup, so the same mapping can run without a Context. Per-reminder titles come
 * from DETAIL_TITLE_RES, keyed by Reminder.
 */
package com.welrarix.axess.core.notifications

import android.content.Context
import com.welrarix.axess.R

/**
 * Fields hold resolved text, not resource ids.
 */
data class NotificationCopy(
    val genericTitle: String,
    val genericBody: String,
    val detailTitles: Map<Reminder, String>,
    val testDetailTitle: String,
    val testDetailBody: String,
    val actionBookTest: String,
    val actionSnooze: String,
    val actionStop: String,
) {
    companion object {
        /**
         * Several reminders share one string: COC and POP both map to the pill title, and hormonal
         * and copper coil both map to the coil title. Only keys listed here appear in
         * detailTitles, so a Reminder left out makes the builder's getValue throw unless a
         * detailTitle is passed.
         */
        val DETAIL_TITLE_RES: Map<Reminder, Int> = mapOf(
            Reminder.DEPO to R.string.notification_detail_title_injection,
            Reminder.COC to R.string.notification_detail_title_pill,
            Reminder.POP to R.string.notification_detail_title_pill,
            Reminder.PREP to R.string.notification_detail_title_prep,
            Reminder.STI_TEST to R.string.notification_detail_title_sti,
            Reminder.CERVICAL_SCREENING to R.string.notification_detail_title_cervical,
            Reminder.THREAD_CHECK to R.string.notification_detail_title_threads,
            Reminder.HIV_SCREEN to R.string.notification_detail_title_hiv,
            Reminder.RING to R.string.notification_detail_title_ring,
            Reminder.PATCH to R.string.notification_detail_title_patch,
            Reminder.IMPLANT_CHANGE to R.string.notification_detail_title_implant,
            Reminder.HORMONAL_COIL_CHANGE to R.string.notification_detail_title_coil,
            Reminder.COPPER_COIL_CHANGE to R.string.notification_detail_title_coil,
        )

        /**
         * Strings are read when this runs, and the returned copy does not follow later resource
         * changes.
         */
        fun from(context: Context): NotificationCopy =
            load { resId -> context.getString(resId) }

        // Resolves every notification string through the given resource lookup.
        fun load(string: (Int) -> String): NotificationCopy = NotificationCopy(
            genericTitle = string(R.string.notification_generic_title),
            genericBody = string(R.string.notification_generic_body),
            detailTitles = DETAIL_TITLE_RES.mapValues { (_, resId) -> string(resId) },
            testDetailTitle = string(R.string.notification_test_detail_title),
            testDetailBody = string(R.string.notification_test_detail_body),
            actionBookTest = string(R.string.notification_action_book_test),
            actionSnooze = string(R.string.notification_action_snooze),
            actionStop = string(R.string.notification_action_stop),
        )
    }
}
