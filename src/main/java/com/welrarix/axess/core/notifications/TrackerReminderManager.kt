package com.welrarix.axess.core.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.welrarix.axess.core.data.ThreadReminderSettingsStore
import com.welrarix.axess.core.data.TrackerStore
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Keeps the tracker reminders (pill follow-ups, ring/patch, Depo, PrEP, change-by, coil threads)
 * armed: at most one AlarmManager alarm per slot of [TrackerReminderPlan.slots], chosen by
 * [TrackerReminderPlan.next] from the stored logs, delivered through [ReminderReceiver]. Opt-ins,
 * the check-in minute, the armed and shown alarms and the handled keys live in the
 * `axess_tracker_reminders` preferences. It is also the monitor those preferences change under.
 */
object TrackerReminderManager {
    const val PREFS = "axess_tracker_reminders"
    const val EXTRA_SLOT = "tracker_slot"
    const val EXTRA_TOKEN = "tracker_token"
    const val ACTION_TRACKER_OPEN = "com.welrarix.axess.TRACKER_OPEN"
    private const val KEY_HANDLED = "handled"
    private const val KEY_MINUTE = "minute_of_day"
    private const val TAG = "TrackerReminders"

    /** An alarm recorded for a slot, with the token its intent carries. */
    @Serializable
    data class Pending(val alarm: TrackerAlarm, val token: String)

    private val json = Json { ignoreUnknownKeys = true }

    /** Serialises tracker writes and re-plans, so a plan is never built from a stale snapshot. */
    private val writes = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs the write [block] alone, then re-plans the alarms from what it stored. */
    suspend fun change(context: Context, block: suspend () -> Unit) = writes.withLock {
        block()
        // The write has committed; a planning failure must not report it as failed.
        safely { reconcileLocked(context) }
    }

    /** Re-plans in the background. */
    fun requestReconcile(context: Context) {
        val app = context.applicationContext
        scope.launch { safely { reconcile(app) } }
    }

    /** Re-plans now: arms the next alarm of every slot and cancels those no longer wanted. */
    suspend fun reconcile(context: Context) = writes.withLock { reconcileLocked(context) }

    private suspend fun reconcileLocked(context: Context) {
        val snapshot = TrackerStore(context).reminderSnapshot.first()
        val settings = ThreadReminderSettingsStore.get(context).settings.value
        val now = System.currentTimeMillis()
        synchronized(this) {
            val wanted = if (!ReminderScheduler.hasPermission(context)) emptyMap() else TrackerReminderPlan.next(
                TrackerReminderPlan.candidates(
                    snapshot,
                    settings,
                    now,
                    ZoneId.systemDefault(),
                    minuteOfDay = minuteOfDay(context),
                ) { NotificationPreferences.frequency(context, it) }
                    .filter { allowed(context, it.reminderId) && NotificationPreferences.isEnabled(context, it.reminderId) },
                handled(context),
                now,
            ).associateBy { it.slot }
            TrackerReminderPlan.slots.forEach { slot ->
                val alarm = wanted[slot]
                val armed = pending(context, slot)
                if (alarm == null) {
                    if (armed != null) cancelAlarm(context, slot)
                } else if (armed?.alarm != alarm) {
                    arm(context, alarm)
                }
            }
        }
    }

    /**
     * The alarm of [slot] fired. A [token] other than the armed one (a replaced alarm) does
     * nothing. Otherwise the reminder is shown (when still allowed), its key is handled and the
     * slot's next alarm is armed.
     */
    suspend fun deliver(context: Context, slot: Int, token: String?) = writes.withLock {
        synchronized(this) {
            val armed = pending(context, slot)
            if (armed == null || token == null || armed.token != token) return@withLock
            prefs(context).edit()
                .remove(alarmKey(slot, delivered = false))
                .putStringSet(KEY_HANDLED, handled(context) + armed.alarm.key)
                .commit()
            if (allowed(context, armed.alarm.reminderId) &&
                NotificationPreferences.isEnabled(context, armed.alarm.reminderId) &&
                ReminderScheduler.hasPermission(context)
            ) {
                show(context, armed)
            }
        }
        safely { reconcileLocked(context) }
    }

    private fun show(context: Context, armed: Pending) {
        val alarm = armed.alarm
        val reminder = Reminder.fromId(alarm.reminderId) ?: return
        ReminderScheduler.ensureChannel(context)
        val copy = NotificationCopy.from(context)
        val content = NotificationContentBuilder.reminder(copy, reminder, alarm.body, NotificationPreferences.showDetails(context))
            // A coil thread check can be postponed by 3 days from the notification.
            .let { if (alarm.device != null) it.copy(actions = listOf(NotificationAction(NotificationAction.Kind.SNOOZE, copy.actionSnooze))) else it }
        val open = mainActivityIntent(context)
            .setAction(ACTION_TRACKER_OPEN)
            .putExtra(ReminderReceiver.EXTRA_ID, alarm.reminderId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val builder = ReminderScheduler.builder(
            context,
            content,
            PendingIntent.getActivity(context, alarm.slot, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
        content.actions.forEach { action ->
            val intent = TrackerReminderActionReceiver.intent(context, action.kind)
                .putExtra(ReminderReceiver.EXTRA_ID, alarm.reminderId)
                .putExtra(EXTRA_SLOT, alarm.slot)
            builder.addAction(0, action.label, PendingIntent.getBroadcast(context, alarm.slot, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        try {
            NotificationManagerCompat.from(context).notify(alarm.slot, builder.build())
            prefs(context).edit().putString(alarmKey(alarm.slot, delivered = true), json.encodeToString(Pending.serializer(), armed)).commit()
        } catch (e: SecurityException) {
            Log.w(TAG, "Reminder not shown", e)
        }
    }

    /** The alarm armed for [slot], or with [delivered] the one shown last from it; null when none. */
    fun pending(context: Context, slot: Int, delivered: Boolean = false): Pending? =
        prefs(context).getString(alarmKey(slot, delivered), null)
            ?.let { runCatching { json.decodeFromString(Pending.serializer(), it) }.getOrNull() }

    /** Whether this tracker's own reminder switch lets [reminderId] be armed. */
    fun allowed(context: Context, reminderId: Int): Boolean = isOptedIn(context, reminderId)

    /**
     * The user's opt-in for [reminderId]. Tracker reminders start off; PrEP and thread checks have
     * their own switch (the PrEP log's reminder setting, the thread-check consent), so they count
     * as opted in until switched off here.
     */
    fun isOptedIn(context: Context, reminderId: Int): Boolean =
        prefs(context).getBoolean(optInKey(reminderId), reminderId == Reminder.PREP.id || reminderId == Reminder.THREAD_CHECK.id)

    /** Stores the opt-in, then re-plans [reminder] (on) or stops it (off). */
    fun setOptedIn(context: Context, reminder: Reminder, optedIn: Boolean) {
        synchronized(this) {
            prefs(context).edit().putBoolean(optInKey(reminder.id), optedIn).commit()
            if (!optedIn) stop(context, reminder)
        }
        if (optedIn) resume(context, listOf(reminder))
    }

    /** Re-plans after [reminders] may run again (opt-in, category or master switch turned on). */
    fun resume(context: Context, reminders: Collection<Reminder>) {
        if (reminders.any { it in TrackerReminderPlan.reminders }) requestReconcile(context)
    }

    /** Cancels the alarms and shown notifications of every slot of [reminder]; settings are kept. */
    fun stop(context: Context, reminder: Reminder) = synchronized(this) {
        TrackerReminderPlan.slotsFor(reminder).forEach { slot ->
            cancelAlarm(context, slot)
            NotificationManagerCompat.from(context).cancel(slot)
            prefs(context).edit().remove(alarmKey(slot, delivered = true)).commit()
        }
    }

    /** Removes every tracker notification still showing (e.g. after the detail setting changed). */
    fun clearAllShown(context: Context) = synchronized(this) {
        val edit = prefs(context).edit()
        TrackerReminderPlan.slots.forEach { slot ->
            NotificationManagerCompat.from(context).cancel(slot)
            edit.remove(alarmKey(slot, delivered = true))
        }
        edit.commit()
    }

    /** The daily check-in time in minutes after midnight (20:00 by default). */
    fun minuteOfDay(context: Context): Int =
        prefs(context).getInt(KEY_MINUTE, TrackerReminderPlan.DEFAULT_MINUTE_OF_DAY)

    /** Saves the check-in time and re-plans; false when [minute] is out of range or not saved. */
    fun setMinuteOfDay(context: Context, minute: Int): Boolean {
        if (minute !in 0..1439) return false
        val saved = synchronized(this) { prefs(context).edit().putInt(KEY_MINUTE, minute).commit() }
        if (saved) requestReconcile(context)
        return saved
    }

    /** Runs [block], logging instead of throwing any failure except cancellation. */
    suspend fun safely(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Tracker reminder work failed", e)
        }
    }

    private fun arm(context: Context, alarm: TrackerAlarm) {
        val armed = Pending(alarm, UUID.randomUUID().toString())
        prefs(context).edit().putString(alarmKey(alarm.slot, delivered = false), json.encodeToString(Pending.serializer(), armed)).commit()
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(ReminderReceiver.EXTRA_ID, alarm.reminderId)
            .putExtra(EXTRA_SLOT, alarm.slot)
            .putExtra(EXTRA_TOKEN, armed.token)
        // The slot is the request code, so arming a slot again replaces its alarm.
        val pending = PendingIntent.getBroadcast(context, alarm.slot, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarmManager(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.at, pending)
    }

    private fun cancelAlarm(context: Context, slot: Int) {
        PendingIntent.getBroadcast(
            context,
            slot,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.let {
            alarmManager(context).cancel(it)
            it.cancel()
        }
        prefs(context).edit().remove(alarmKey(slot, delivered = false)).commit()
    }

    private fun handled(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_HANDLED, emptySet()).orEmpty().toSet()

    private fun optInKey(reminderId: Int) = "opted_in_$reminderId"

    private fun alarmKey(slot: Int, delivered: Boolean) = if (delivered) "shown_$slot" else "armed_$slot"

    private fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
