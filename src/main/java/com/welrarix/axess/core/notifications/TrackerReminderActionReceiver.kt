package com.welrarix.axess.core.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.welrarix.axess.core.data.ThreadCheckOutcome
import com.welrarix.axess.core.data.TrackerStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// runs the block off the main thread and finishes the receiver's pending result afterwards
fun BroadcastReceiver.trackerWork(block: suspend () -> Unit) {
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
        // finish sits in finally so the pending broadcast is released even if the block fails.
        try { TrackerReminderManager.safely(block) } finally { pending?.finish() }
    }
}

/**
 * Handles the buttons on a reminder notification. On the diary reminder, Snooze re-arms it a week
 * later and Stop turns it off; on a coil thread check, Snooze records a postponed check, which
 * brings the reminder back in 3 days. (Book test opens the booking page directly.)
 */
class TrackerReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val kind = NotificationAction.Kind.entries.firstOrNull { intent.action == ACTION_PREFIX + it.name } ?: return
        if (intent.hasExtra(DiaryReminderManager.EXTRA_REVISION)) {
            val revision = intent.getStringExtra(DiaryReminderManager.EXTRA_REVISION)
            when (kind) {
                NotificationAction.Kind.SNOOZE -> DiaryReminderManager.snooze(context, revision)
                NotificationAction.Kind.STOP -> DiaryReminderManager.setOptedIn(context, false)
                NotificationAction.Kind.BOOK_TEST -> NotificationManagerCompat.from(context).cancel(Reminder.STI_TEST.id)
            }
            return
        }
        val slot = intent.getIntExtra(TrackerReminderManager.EXTRA_SLOT, 0)
        if (kind != NotificationAction.Kind.SNOOZE) return
        trackerWork {
            val device = TrackerReminderManager.pending(context, slot, delivered = true)?.alarm?.device ?: return@trackerWork
            val store = TrackerStore(context)
            TrackerReminderManager.change(context) {
                store.appendThreadOutcomeLocked(device, ThreadCheckOutcome.POSTPONED, LocalDate.now().toEpochDay())
            }
            NotificationManagerCompat.from(context).cancel(slot)
        }
    }

    companion object {
        private const val ACTION_PREFIX = "com.welrarix.axess.action."

        /** The broadcast a notification button of [kind] sends to this receiver. */
        fun intent(context: Context, kind: NotificationAction.Kind): Intent =
            Intent(context, TrackerReminderActionReceiver::class.java).setAction(ACTION_PREFIX + kind.name)
    }
}
