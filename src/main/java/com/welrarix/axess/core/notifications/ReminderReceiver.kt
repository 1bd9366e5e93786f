/*
 * Handles each reminder alarm broadcast and routes it to one of three deliverers. Tracker extras
 * go to TrackerReminderManager, and STI_TEST alarms that carry a diary revision go to
 * DiaryReminderManager. Every other alarm is posted through ReminderScheduler.showNow, with
 * fallback text when title or body is missing.
 */
package com.welrarix.axess.core.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Tracker alarms are checked first and return early, so they never reach the legacy path;
        // a missing slot reads as 0.
        if (intent.hasExtra("tracker_token")) {
            trackerWork {
                val slot = intent.getIntExtra("tracker_slot", 0)
                val token = intent.getStringExtra("tracker_token")
                TrackerReminderManager.deliver(context, slot, token)
            }
            return
        }
        if (intent.getIntExtra(EXTRA_ID, 0) == Reminder.STI_TEST.id &&
            intent.hasExtra("diary_revision")
        ) {
            DiaryReminderManager.deliver(
                context,
                intent.getStringExtra("diary_revision"),
            )
            return
        }
        val id = intent.getIntExtra(EXTRA_ID, 0)
        ReminderScheduler.showNow(
            context,
            id,
            intent.getStringExtra(EXTRA_TITLE) ?: "axess reminder",
            intent.getStringExtra(EXTRA_BODY) ?: "Open axess to check your tracker.",
        )
    }
}
