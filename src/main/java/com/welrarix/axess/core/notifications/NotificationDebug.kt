/*
 * Builds a fresh diagnostic view of reminders without changing any schedule. status gathers the
 * permission, the app-wide switch, the reminder channel's importance and each category's
 * preferences. report first lists the alarms recorded for each tracker slot, the diary chain and
 * any leftover one-off alarms, checking each against a live PendingIntent lookup. It then
 * recomputes tracker candidates and labels each one. The keys of ARMED entries from the first pass
 * decide the labels in the second, so that order matters. replan asks the managers to rebuild, and
 * showNow posts a preview.
 */
package com.welrarix.axess.core.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.welrarix.axess.core.data.ThreadReminderSettingsStore
import com.welrarix.axess.core.data.TrackerStore
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast

/**
 * A diagnostic readout of every reminder on this device, computed fresh each
 * time it is asked for.
 *
 * It reports what the scheduler recorded, whether each alarm is actually armed,
 * and what recomputing the plan right now would produce.
 */
object NotificationDebug {

    /**
     * ARMED and NOT_ARMED come from the live alarm lookup, SHOWN marks a delivered tracker alarm,
     * and PLANNED, BLOCKED and DONE are set only by the diary and plan paths.
     */
    enum class State { ARMED, NOT_ARMED, SHOWN, PLANNED, BLOCKED, DONE }

    data class CategoryStatus(
        val category: NotificationPreferences.Category,
        val enabled: Boolean,
        val frequency: ReminderFrequency,
    )

    /**
     * shown follows the user's details setting while detail is always rendered in full; key stays
     * empty for the diary entry and the one-off entries.
     */
    data class Entry(
        val name: String,
        val slot: Int,
        val at: Long?,
        val state: State,
        val note: String,
        val shown: NotificationContent,
        val detail: NotificationContent,
        val key: String = "",
    ) {
        /** What a lock screen shows: the public title and body. */
        val lock: Pair<String, String>
            get() = shown.publicTitle to shown.publicBody
    }

    data class Status(
        val permission: Boolean,
        val appNotificationsOn: Boolean,
        val channel: String,
        val remindersOn: Boolean,
        val showDetails: Boolean,
        val categories: List<CategoryStatus>,
    )

    /** Notification id used by [showNow] previews. */
    const val PREVIEW_NOTIFICATION_ID = 2198

    /**
     * generatedAt is the same now that report used for its cutoff, so a report can be compared
     * against its own clock.
     */
    data class Report(
        val status: Status,
        val armed: List<Entry>,
        val plan: List<Entry>,
        val generatedAt: Long,
    )

    fun status(context: Context): Status {
        /**
         * A missing NotificationManager or an uncreated "axess_reminders" channel both end in "not
         * created yet".
         */
        val channel = context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel("axess_reminders")
            ?.let {
                // Importance levels not named here fall through to their raw number.
                when (it.importance) {
                    NotificationManager.IMPORTANCE_NONE -> "blocked"
                    NotificationManager.IMPORTANCE_MIN -> "min"
                    NotificationManager.IMPORTANCE_LOW -> "low (silent)"
                    NotificationManager.IMPORTANCE_DEFAULT -> "default"
                    NotificationManager.IMPORTANCE_HIGH -> "high"
                    else -> "importance ${it.importance}"
                }
            } ?: "not created yet"

        return Status(
            permission = ReminderScheduler.hasPermission(context),
            appNotificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            channel = channel,
            remindersOn = NotificationPreferences.remindersEnabled(context),
            showDetails = NotificationPreferences.showDetails(context),
            categories = NotificationPreferences.Category.entries.map {
                // There is one CategoryStatus per Category entry, in enum order.
                CategoryStatus(it, NotificationPreferences.isCategoryEnabled(context, it),
                    NotificationPreferences.frequency(context, it))
            },
        )
    }

    /** Is an alarm actually armed for a request code? */
    private fun alarmExists(context: Context, requestCode: Int): Boolean = PendingIntent.getBroadcast(
        context,
        requestCode,
        Intent(context, ReminderReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    ) != null

    /**
     * Ids that Reminder.fromId does not know show as "#" plus the number, for example "#42".
     */
    private fun name(id: Int): String = Reminder.fromId(id)?.name ?: "#$id"

    /**
     * now is used both for the staleness cutoff of the plan and as generatedAt.
     */
    suspend fun report(context: Context, now: Long = System.currentTimeMillis()): Report {
        val copy = NotificationCopy.from(context)
        val showDetails = NotificationPreferences.showDetails(context)
        val entries = mutableListOf<Entry>()

        // ---- What is actually armed ----------------------------------------
        //
        // Each tracker slot can have a pending alarm and a delivered one that is
        // still showing.
        for (slot in TrackerReminderPlan.slots) {
            // The pending and delivered lookups are independent, so one slot can add zero, one or
            // two entries.
            TrackerReminderManager.pending(context, slot)?.let { recorded ->
                val rendered = render(copy, showDetails, recorded.alarm.reminderId, recorded.alarm.body)
                // FLAG_NO_CREATE only looks up an existing broadcast to ReminderReceiver with this
                // request code, so the slot number doubles as the alarm's request code and nothing
                // is registered by checking.
                val armed = alarmExists(context, slot)
                entries += Entry(
                    name = name(recorded.alarm.reminderId),
                    slot = slot,
                    at = recorded.alarm.at,
                    state = when {
                        armed -> State.ARMED
                        else -> State.NOT_ARMED
                    },
                    note = if (armed) "Alarm set. Android may deliver it a little late (inexact alarm)."
                        else "Recorded, but the alarm is missing. Re-plan now to fix.",
                    shown = rendered.first,
                    detail = rendered.second,
                    key = recorded.alarm.key,
                )
            }
            // Delivered and still in the notification shade.
            TrackerReminderManager.pending(context, slot, true)?.let { recorded ->
                val rendered = render(copy, showDetails, recorded.alarm.reminderId, recorded.alarm.body)
                // Delivered entries skip the alarm check because their alarm has already fired.
                entries += Entry(
                    name = name(recorded.alarm.reminderId),
                    slot = slot,
                    at = recorded.alarm.at,
                    state = State.SHOWN,
                    note = "Delivered and still in the notification shade.",
                    shown = rendered.first,
                    detail = rendered.second,
                    key = recorded.alarm.key,
                )
            }
        }

        // The same flag later stops STI_TEST from being listed a second time as a one-off alarm.
        val diary = DiaryReminderManager.hasManagedState(context)
        if (diary) {
            val dstate = DiaryReminderManager.state(context)
            // The wording depends only on whether this is the repeat.
            val diaryText = if (dstate.repeat) "Hey, it\u2019s been a few weeks since your last hookup \u2014 ready to book a test?"
                else "Hey, it\u2019s been 2 weeks since your last hookup \u2014 ready to book a test?"
            val shown = NotificationContentBuilder.diary(copy, diaryText, showDetails)
            // detail always passes true for details, the same way render does.
            val detail = NotificationContentBuilder.diary(copy, diaryText, true)
            val armed = alarmExists(context, Reminder.STI_TEST.id)
            val frequency = NotificationPreferences.frequency(context, NotificationPreferences.Category.STI_TESTING)
            // The next step is found by simulating delivery at the current due time with the STI
            // testing frequency; without a due time there is no next step.
            val next = dstate.dueMillis?.let { DiaryReminderPolicy.afterDelivery(dstate, frequency, it) }
            val chain = if (next != null && !next.delivered && next.dueMillis != null)
                "Then once more a week later (${frequency.key})."
                else "Doesn't repeat (${frequency.key})."
            // The opt-in, active and delivered checks come before the alarm check, so an off or
            // finished chain reads BLOCKED or DONE even while an alarm is still registered.
            val (state, note) = when {
                !dstate.optedIn -> State.BLOCKED to "Sex diary reminders are off."
                !dstate.active -> State.BLOCKED to "Nothing to remind about yet: no diary entry is driving it."
                dstate.delivered -> State.DONE to "Delivered. Nothing more in this chain."
                armed -> State.ARMED to "Alarm set${if (dstate.repeat) " (the repeat)" else ""}. $chain"
                else -> State.NOT_ARMED to "Recorded, but the alarm is missing. Re-plan now to fix."
            }
            // shown follows the user's details setting and detail is always the full content,
            // matching what render returns.
            entries += Entry("STI_TEST (sex diary)", Reminder.STI_TEST.id, dstate.dueMillis,
                state, note, shown, detail)
        }

        for (reminder in Reminder.entries) {
            if (reminder in TrackerReminderPlan.reminders) continue // shown above
            if (reminder == Reminder.STI_TEST && diary) continue      // shown above, with its chain
            // Only reminders with a registered alarm are listed. They are always ARMED with no
            // time, which places them last after sorting.
            if (!alarmExists(context, reminder.id)) continue
            // One-off alarms from the older scheduler; Android can't report their time.
            val generic = NotificationContentBuilder.generic(copy)
            entries += Entry(reminder.name, reminder.id, null, State.ARMED,
                "One-off alarm from the older scheduler. Android can't report its time.",
                generic, generic)
        }

        // ---- What recomputing would produce ---------------------------------
        val snapshot = TrackerStore(context).reminderSnapshot.first()
        // The settings are taken from the store's current value, not awaited like the snapshot.
        val settings = ThreadReminderSettingsStore.get(context).settings.value
        val prefs = context.getSharedPreferences("axess_tracker_reminders", Context.MODE_PRIVATE)
        // orEmpty guards against a null set, so an absent "handled" key just means nothing is
        // treated as delivered.
        val handled = prefs.getStringSet("handled", emptySet()).orEmpty()
        // These keys come only from the first pass, which must therefore run before the plan is
        // built.
        val armedKeys = entries.filter { it.state == State.ARMED }.mapTo(HashSet()) { it.key }

        // Candidates more than a day old are dropped unless they are still armed. With now =
        // 1,000,000,000 the cutoff is 913,600,000, so an unarmed candidate at 900,000,000 is
        // dropped and one at 950,000,000 is kept. At most 200 candidates remain, the earliest
        // first.
        val plan = TrackerReminderPlan.candidates(
            snapshot,
            settings,
            now,
            ZoneId.systemDefault(),
        ) { c -> NotificationPreferences.frequency(context, c) }
            .filterNot { it.at <= now - 24 * 60 * 60_000L && it.key !in armedKeys }
            .sortedBy { it.at }
            .take(200)
            .map { alarm ->
                val rendered = render(copy, showDetails, alarm.reminderId, alarm.body)
                // The first match wins: armed beats delivered, and both beat the three blocking
                // checks, which run in preference, tracker and permission order.
                val (state, why) = when {
                    alarm.key in armedKeys -> State.ARMED to "Armed now."
                    alarm.key in handled -> State.DONE to "Already delivered."
                    !NotificationPreferences.isEnabled(context, alarm.reminderId) ->
                        State.BLOCKED to "Its notification type is off in Profile."
                    !TrackerReminderManager.allowed(context, alarm.reminderId) ->
                        State.BLOCKED to "This tracker's reminder is switched off."
                    !ReminderScheduler.hasPermission(context) ->
                        State.BLOCKED to "Notifications aren't allowed."
                    else -> State.PLANNED to "Armed when the one before it in this slot is delivered."
                }
                Entry(name(alarm.reminderId), alarm.slot, alarm.at, state, why,
                    rendered.first, rendered.second, alarm.key)
            }

        // Entries without a time sort after all timed ones, and because the sort is stable they
        // keep their insertion order among themselves.
        return Report(status(context), entries.sortedWith(compareBy(nullsLast(naturalOrder<Long>())) { it.at }), plan, now)
    }

    private fun render(
        copy: NotificationCopy,
        showDetails: Boolean,
        reminderId: Int,
        body: String,
    ): Pair<NotificationContent, NotificationContent> {
        // For an unknown id both halves fall back to generic content, so the details setting has
        // no effect there.
        val reminder = Reminder.fromId(reminderId)
        if (reminder == null) {
            return NotificationContentBuilder.generic(copy) to NotificationContentBuilder.generic(copy)
        }
        // The first item follows the user's details setting and the second always shows details.
        return NotificationContentBuilder.reminder(copy, reminder, body, showDetails) to
            NotificationContentBuilder.reminder(copy, reminder, body, true)
    }

    /** Recompute the whole plan from what is stored now. */
    suspend fun replan(context: Context) {
        // Tracker alarms are reconciled before the diary reminder is restored.
        TrackerReminderManager.reconcile(context)
        DiaryReminderManager.restore(context)
    }

    /**
     * Fire a notification immediately under [PREVIEW_NOTIFICATION_ID].
     * Returns false if notifications aren't allowed.
     */
    fun showNow(context: Context, content: NotificationContent): Boolean {
        // Without permission nothing is built or posted.
        if (!ReminderScheduler.hasPermission(context)) return false
        // The channel is ensured first so the notification is posted to a channel that exists.
        ReminderScheduler.ensureChannel(context)
        return try {
            // Because the id is fixed, each preview replaces the one before it.
            NotificationManagerCompat.from(context).notify(PREVIEW_NOTIFICATION_ID,
                ReminderScheduler.builder(context, content, null).build())
            true
        } catch (_: SecurityException) {
            false
        }
    }

}
